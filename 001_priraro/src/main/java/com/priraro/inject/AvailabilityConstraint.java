package com.priraro.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the class that contains the filtering criteria for the class implementation to be accessible in the context.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface AvailabilityConstraint {
    /**
     * Class which can determine if a dependency can be satisfied by the provisioning context.
     */
    Class<? extends AvailabilityFilter> value();
}
