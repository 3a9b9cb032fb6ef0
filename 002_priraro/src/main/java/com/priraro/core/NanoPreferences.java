/*
 * Holds platform preferences as a rank-4 singleton. Only the non-optional enforcement flag is
 * kept; it starts true and can be changed at any time.
 */
package com.priraro.core;

import com.priraro.common.api.Version;
import com.priraro.core.api.PreferencesWriteable;
import com.priraro.inject.ServiceRank;

import javax.inject.Singleton;

@Singleton
@ServiceRank(4)
@Version("1.0.0-SNAPSHOT")
public class NanoPreferences implements PreferencesWriteable
{
	private boolean enforceNonOptionals;

	public NanoPreferences()
	{
		this.enforceNonOptionals = true;
	}

	/**
	 * No setup is needed, so this check never fails.
	 */
	@Override
	public void assertIsInitialized()
	{
	}

	@Override
	public void enforceNonOptionalUsage(final boolean enforce)
	{
		this.enforceNonOptionals = enforce;
	}

	@Override
	public boolean shouldEnforceNonOptionals()
	{
		return this.enforceNonOptionals;
	}
}
