package com.priraro.common.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define the version this class was compiled for, or the version a class is targeted for.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target({ElementType.TYPE})
public @interface Version {
    // Required, with no default. Runtime retention lets the value be read from the class by
    // reflection.
    String value();
}
