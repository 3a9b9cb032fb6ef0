package com.priraro.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a certain class as being able to provide a number of contracts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface ExternalContracts {
    // The contract types the annotated class can provide; one class may list several.
    Class<?>[] value();
}
