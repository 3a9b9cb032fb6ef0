package com.priraro.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows to construct a default value for constructor argument or method parameter
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface DefaultValue {
    /**
     * Default value for an object or String values; Determined by call to {@link Object#toString()}
     * Primitive types are converted to the corresponding primitive wrapper type.
     *
     * @return the default value String
     */
    String value() default "";

    /**
     * Alterntively a system property can be used to retrieve the default value. It is assumed that the
     * string can be converted to a desired type.
     * @return The system property or "" if no default value should be asssigned from a system property
     */
    String systemProperty() default "";
}
