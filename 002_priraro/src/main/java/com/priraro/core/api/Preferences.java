package com.priraro.core.api;

import com.priraro.inject.Contract;

/**
 * This interface is used to get the preferences for the
 * {@link Services} being created.
 * <p/>
 * This is generally a component that is injected into another component e.g.
 * {@link Services}.
 */
@Contract
public interface Preferences {

    /**
     * This is used to assert that this object has been initialized.
     *
     * @throws IllegalStateException Thrown if not initialized
     */
    public void assertIsInitialized();

    /**
     * This is used to check whether non-optional usage is enforced for
     * optional injected services.
     *
     * @return {@code true} to enable the non-optional usage for optional
     *         injected services {@code false} to disable it
     */
    public boolean shouldEnforceNonOptionals();

}
