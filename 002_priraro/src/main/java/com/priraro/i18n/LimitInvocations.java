package com.priraro.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Optional annotation specifying maximum number of messages logged by method through this
 * annotation "instance". A message is identified by the method and its text, after
 * resolving text message by {@link Message} pattern. Thus, subsequent identical messages
 * share a single counter and are logged at most {@link #value()} times.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LimitInvocations {

  /**
   * Maximum number of message invocations. Values not greater than zero mean no limit.
   *
   * @return Maximum number of message invocations.
   */
  int value();

}
