package com.priraro.config.spi;

import com.priraro.config.api.ConfigValidator;

/**
 * A definition of a class (type) that can be matched and used by the configuration element.
 */
public interface ConfiguredByDef {

    public Class<?> value();

    public String name();

    public Class<?> defaultConfig();

    public boolean wantDefaultConfig();

    public Class<? extends ConfigValidator<?>> validator();

    /**
     * Takes Object, so the same check accepts an annotation instance or a proxy from getProxy.
     */
    public boolean matches(Object annotation, boolean fromProxy);

    /**
     * Returns a proxy implementation of {@link ConfiguredBy} for this definition.
     * 
     * @return Proxy {@link ConfiguredBy} annotation
     */
    public Object getProxy();

}
