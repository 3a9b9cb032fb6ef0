package com.priraro.config.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Scope;

/**
 * {@link ConfiguredBy} is the mechanism by which components pick up their
 * configuration.
 */
@Scope
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfiguredBy {
    /**
     * The type of the configuration bean.
     *
     * @return The type used for configuration
     */
    Class<?> value();

    /**
     * Empty by default. BasicConfiguredByDef turns an empty name into null, which matches any
     * configuration name. With a name set, matching then requires both this name and value() to
     * agree.
     */
    String name() default "";

    /**
     * Provide a default of {@link Void} to indicate no default configuration
     * interface.
     *
     * @return the type used for the default configuration of the bean.
     */
    Class<?> defaultConfig() default Void.class;

    /**
     * If true, a default configuration is provided.
     *
     * @return whether a default configuration is wanted
     */
    boolean wantDefaultConfig() default false;

    /**
     * The validator of the configuration bean.
     *
     * @return the validator type.
     */
    Class<? extends ConfigValidator<?>> validator() default VoidValidator.class;

    /**
     * Placeholder default meaning no validator, since annotation values
     * cannot be null.
     */
    interface VoidValidator extends ConfigValidator<Object> {}
}
