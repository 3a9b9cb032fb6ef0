package com.priraro.common.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation listing the target types supported by the decorated type, parameter or method.
 * <p/>
 * Example:
 * <pre>
 * {@code
 *   @SupportedTargets( {Entity.class} )
 *   void put( final Reference<Entity> ref );
 *
 *   @SupportedTargets( {Entity.class} )
 *   void remove( final Reference<Entity> ref );
 * }
 * </pre>
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( {ElementType.TYPE, ElementType.PARAMETER, ElementType.METHOD} )
@Inherited
public @interface SupportedTargets
{
    // Required, with no default, so every use must supply an array, even an empty one. @Inherited
    // carries it to subclasses only when it is placed on a class.
    Class<?>[] value();
}
