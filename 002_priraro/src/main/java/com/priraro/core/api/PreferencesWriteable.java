package com.priraro.core.api;

import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;

/**
 * This interface is used to initialize the preferences for the
 * {@link Services} being created.
 */
@Contract
public interface PreferencesWriteable extends Preferences, SystemProvider {

    /**
     * This is used to set whether non-optional usage is enforced for
     * optional injected services.
     *
     * @param value {@code true} to check non-optional usage for optional
     *         injected services {@code false} to disable it.
     */
    public void enforceNonOptionalUsage(boolean value);

}
