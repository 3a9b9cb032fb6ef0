package com.priraro.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be applied instead of or in addition to the {@link Severity} annotation, specifying the name of a system property
 * that, if set, will cause the message to be printed to standard output or standard error.
 * This annotation is optional.
 * The {@code value} parameter is the name of the system property.
 * The {@code tag} is an optional string prepended to the message text; if empty, the property name,
 * the declaring class simple name and the method name are prepended instead.
 *
 * A system property, named by {@code TAG_SYSPROP_LOG_STDERR}, if set, will override the stdout flag.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SysPropEnablement {
  /**
   * Only whether this property is set is checked. When set, every such message goes to stderr
   * regardless of stdout().
   */
  static public final String TAG_SYSPROP_LOG_STDERR= "logToStdErr";

  String value();

  /**
   * Empty means the prefix is built from the property name, class and method. A non-empty tag
   * replaces that whole prefix.
   */
  String tag() default "";

  /**
   * If true, the message is printed to stdout, unless the system property {@code TAG_SYSPROP_LOG_STDERR} is set.
   * If false, the message is printed to stderr.
   * The default is true.
   */
  boolean stdout() default true;
}
