package com.priraro.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A way to constrain whether the type may be enabled or not.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Inherited
public @interface AvailabilityConstraint {
    /**
     * 
     * @return This constraint's value.
     */
    Class<? extends AvailabilityFilter> value();
    
    String sysProp() default "";
    
    /**
     * Accepts every type, so naming it as value() never blocks a type from being enabled.
     */
    public static final class NoClassFilter implements AvailabilityFilter {

        @Override
        public boolean isAllowed(Class<?> type) {
            return true;
        }
    }
}
