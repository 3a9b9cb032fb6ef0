package com.priraro.config.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Scope;

/**
 * Indicates to the dependency injection system that the object requires a configuration to configure itself.
 */
@Scope
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ConfiguredBy {
    // Configuration class the annotated type is configured from; it has no default, so every use
    // must name it.
    public Class<?> value();

    /**
     * The name of the configuration to be used
     */
    public String name() default "";

    /**
     * Default configuration class to use when there is no configuration available with the name and type specified.
     * {@link Void} means that no default configuration class is given.
     */
    public Class<?> defaultConfig() default Void.class;

    /**
     * Configuration validator. The specified class must be an implementation of the {@link ConfigValidator} interface
     * for the consuming application to get fine grained control over the selection of the configuration objects.
     */
    public Class<? extends ConfigValidator<?>> validator() default VoidValidator.class;

    // Default for validator(). A nested interface meets the ConfigValidator bound without naming a
    // real implementation.
    interface VoidValidator extends ConfigValidator<Object> {}
}
