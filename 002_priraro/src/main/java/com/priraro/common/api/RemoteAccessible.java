package com.priraro.common.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates a public interface as available for use by handler
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( {ElementType.TYPE, ElementType.METHOD} )
public @interface RemoteAccessible
{
    // Both elements default to the empty string. Runtime retention lets reflection read them from
    // types and methods.
    String namespace() default "";

    String feature() default "";
}
