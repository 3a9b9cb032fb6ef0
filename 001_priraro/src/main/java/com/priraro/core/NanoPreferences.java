/*
 * Holds the single preference shown here: whether NanoLifecycle.handleNonOptionals checks required
 * services during startup.
 */
package com.priraro.core;

import com.priraro.common.api.Version;
import com.priraro.core.api.PreferencesWriteable;
import com.priraro.inject.ServiceRank;

import javax.inject.Singleton;

@Singleton
@ServiceRank(4)
@Version("2.2.0")
public class NanoPreferences implements PreferencesWriteable {
    /**
     * Defaults to true, so an inactive, never looked-up RequiredService fails startup unless this
     * is switched off.
     */
    private boolean enforceNonOptionals = true;

    @Override
    public void assertIsInitialized() {
        // no-op
    }

    @Override
    public void enforceNonOptionalUsage(boolean b) {
        enforceNonOptionals = b;
    }

    @Override
    public boolean shouldEnforceNonOptionals() {
        return enforceNonOptionals;
    }

}
