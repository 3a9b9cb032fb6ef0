package com.priraro.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link com.priraro.inject.ServiceRank} assigns a rank to a component. The only
 * difference between this annotation and the {@link com.priraro.inject.RunLevel}
 * annotation is the name that they use.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Inherited
public @interface ServiceRank {
    /**
     * The default value for a contract with no annotations: {@value DEFAULT}
     */
    public static final int DEFAULT = 5;
    
    // Unannotated components rank at DEFAULT, which is 5. Being @Inherited, a subclass keeps its
    // superclass's rank unless it declares its own.
    int value() default DEFAULT;
}
