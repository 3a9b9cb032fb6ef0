package com.priraro.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation specifying a formatted message pattern. Method arguments are used
 * as formatter arguments. {@code Throwable} method argument may be marked with
 * {@link Thrown} annotation to indicate it is an exception of interest.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Message {

  /**
   * Message pattern in format accepted by {@link java.text.MessageFormat}.
   *
   * @return Message pattern in format accepted by {@link java.text.MessageFormat}.
   */
  String value();

}
