package com.priraro.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Resource modified with this annotation participates in automated message ID generation.
 * For every message method carrying a {@link Code}, the ID is produced by formatting
 * {@link #value()} with the {@link Code#value()} as formatter argument.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Codes {

  /**
   * ID pattern in format accepted by {@link java.text.MessageFormat}, with the code as argument {@code {0}}.
   */
  String value();

}
