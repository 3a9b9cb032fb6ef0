package com.priraro.common.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation indicating that a value or a member decorated by this annotation
 * should not be exposed to external/insecure sources.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( {ElementType.METHOD, ElementType.PARAMETER} )
public @interface SecuritySensitive
{
}
