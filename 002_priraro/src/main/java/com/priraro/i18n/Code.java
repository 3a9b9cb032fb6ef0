package com.priraro.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Interface method modified with this Code annotation participates in message ID generation.
 * See {@link Codes} for details.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Code {

  /**
   * Value of the code. In case the resource has a {@link Codes} annotation, the value is
   * passed as the formatter argument of {@link Codes#value()}; otherwise it is used as is.
   *
   * @return Value of the code.
   */
  int value();
  
}
