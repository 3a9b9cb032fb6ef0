/*
 * Declares the configuration subsystem's log messages as an annotated interface: each method pairs
 * a numeric code, a severity level and a message template whose {0}, {1} placeholders take the
 * method's arguments in order. Callers obtain an implementation through
 * PlatformLogMessages.get(LogMessages.class), as DefaultValueHandler does when no string converter
 * exists for a target type, and call the method that matches the event.
 */
package com.priraro.config.common;

import com.priraro.config.spi.ConfiguredByDef;
import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

import java.util.Set;

/**
 * Every method returns void, so the call itself is the logging action and the caller passes only
 * the values that fill the template.
 */
@LogBundle
public interface LogMessages {
  @Code(1)
  @Severity(Level.WARNING)
  @Message("The configuration change, named {0}, will be ignored - the system is already running. "
          + "Restart is required for activation.")
  void configIgnoredSystemIsRunning(String name);

  /**
   * The template is built from several string constants, and the embedded \n and \t put the advice
   * on an indented second line.
   */
  @Code(2)
  @Severity(Level.WARNING)
  @Message("The configuration, named {0}, will not be used - the system cannot find a provider configured to"
          + " use it.\n"
          + "\tEnsure that the service component module is in your classpath, that it implements the PlatformProvider"
          + " contract, and that it is annotated with @ConfiguredBy(<bean-class-name>).")
  void configIgnoredNoProviderFound(String name);

  @Code(3)
  @Severity(Level.FINE)
  @Message("The configuration, named {0}, resulted in creating a new service {1}.")
  void configService(String name, Object service);

  @Code(4)
  @Severity(Level.WARNING)
  @Message("The configuration, named {0}, resulted in null service creation.")
  void configServiceWasNull(String name);

  @Code(5)
  @Severity(Level.FINE)
  @Message("The provider {0} cannot be fully introspected because it does not provide a default ctor.")
  void providerCannotBeFullIntrospected(Object provider);

  @Code(7)
  @Severity(Level.FINE)
  @Message("The configuration, named {0}, will not be injected into a new instance of {1} because there is no"
          + " eligible ctor.")
  void noConfigInjectableCtor(Object name, String className);

  @Code(9)
  @Severity(Level.WARNING)
  @Message("The configuration sub-system will be disabled because there appears to be no backing file system"
          + " available.")
  void noConfigSystem();

  /**
   * DefaultValueHandler calls this just before it reports null instead of a converted value, for
   * example when retType is Integer, the default is a String, and no converter manager is given.
   */
  @Code(11)
  @Severity(Level.WARNING)
  @Message("No converters found for {0}.")
  void noConvertersFor(Class<?> type);

  /**
   * {0} receives the whole authority set and {1} the whole capability set, each rendered as one
   * placeholder value.
   */
  @Code(12)
  @Severity(Level.FINE)
  @Message("Authorities: {0} not found; this will likely result in orphaned service/capabilities: {1}.")
  void missingAuthorities(Set<String> authorities, Set<?> capabilities);

  @Code(13)
  @Severity(Level.WARNING)
  @Message("Unable to remove configuration {0}.")
  void unableToRemoveConfig(Object config);

  @Code(14)
  @Severity(Level.FINE)
  @Message("The configuration {0} is disabled so will not trigger creation of any backing service.")
  void configDisabled(Object config);

  @Code(15)
  @Severity(Level.SEVERE)
  @Message("The configuration {0} failed validation; errors: {1}")
  void failedValidation(Object config, Object errors);

  @Code(16)
  @Severity(Level.FINER)
  @Message("Found matching file resource {0} under {1}")
  void foundFileResource(Object file, String location);

  @Code(18)
  @Severity(Level.FINE)
  @Message("Replacing config: {0}, old={1}, new={2}")
  void configReplacement(Object config, Object oldConfig, Object newConfig);

  @Code(19)
  @Severity(Level.FINE)
  @Message("Validating {0} = {1}")
  void validating(ConfiguredByDef definition, Object value);

  @Code(20)
  @Severity(Level.FINE)
  @Message("Loading configuration named: {0}")
  void loadingConfig(String name);

  /**
   * {0} is the option the user can pass on restart to continue despite the issue.
   */
  @Code(21)
  @Severity(Level.SEVERE)
  @Message("The application is terminating prematurely due to a severe configuration issue encountered.\n"
          + "\tTo ignore the issue and continue with application processing anyway use the option '{0}' when you "
          + "restart.")
  void applicationExiting(String option);

  @Code(22)
  @Severity(Level.SEVERE)
  @Message("Problem loading configuration named: {0}; err = {1}")
  void unableToLoadConfig(String name, @Thrown Throwable err);
}
