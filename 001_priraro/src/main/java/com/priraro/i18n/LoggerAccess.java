package com.priraro.i18n;

/**
 * Provides access to the underlying JUL logger instance.
 * @see MessageInvoker
 */
public interface LoggerAccess {
  /**
   * Returns the JUL logger that the message proxy writes its records to.
   */
  java.util.logging.Logger getJULogger();
}
