package com.priraro.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A way to assign default values to entities that may be injected.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
@Documented
public @interface DefaultValue {
    String value() default "";
    
    // Defaults to true, so value is taken as a literal unless this is set to false.
    boolean valueIsLiteral() default true;
    
    String systemProperty() default "";
}
