package com.priraro.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Log level applied to all messages mapped to the resource method.
 * Messages without this annotation are logged at {@link Level#INFO}.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Severity {

  /**
   * Converted to the matching java.util.logging level before the logger's isLoggable check.
   */
  Level value();

}
