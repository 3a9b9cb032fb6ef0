package com.priraro.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a throwable to be attached to the log record. On a method, a throwable
 * passed as the first argument is attached. On a throwable parameter, it is attached
 * only if the logger is loggable at the specified level.
 * 
 * <b>Note:</b> If two or more throwable parameters qualify, the last one
 * is attached to the log record.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD,ElementType.PARAMETER})
public @interface Thrown {

  // Level a marked parameter's throwable needs to be attached. The method-level form ignores this
  // value and checks only for the annotation's presence.
  Level value() default Level.FINE;

}
