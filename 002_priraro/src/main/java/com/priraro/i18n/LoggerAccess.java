package com.priraro.i18n;

/**
 * The {@link LoggerAccess} interface is not meant for implementation by client code.  It is
 * automatically added to interfaces used with {@link PlatformLogMessages} to provide a way
 * to get access to the underlying {@link java.util.logging.Logger} instance, for directly changing the logger
 * level, for example.
 */
public interface LoggerAccess {

  /**
   * Name of the Java Util Logging configuration properties system property - java.util.logging.config.file
   */
  static final String TAG_JUL_LOGGING_PROPERTIES_FILENAME = "java.util.logging.config.file";

  /**
   * Get the JUL Logger used by this message.
   *
   * @return JUL Logger associated with this message
   */
  java.util.logging.Logger getJULogger();

}
