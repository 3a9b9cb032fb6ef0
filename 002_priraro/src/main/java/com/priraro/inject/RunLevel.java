package com.priraro.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link com.priraro.inject.RunLevel} marks a component as being allowed to only run
 * at certain run levels. The only difference between this annotation and the
 * {@link com.priraro.inject.ServiceRank} annotation is the name that they use.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Inherited
public @interface RunLevel {
    /**
     * The default value for a contract with no annotations: {@value DEFAULT}
     */
    public static final int DEFAULT = 5;
    
    // Components with no explicit level get DEFAULT, which is 5. Because the annotation is
    // @Inherited, a subclass keeps its superclass's level unless it declares its own.
    int value() default DEFAULT;
}
