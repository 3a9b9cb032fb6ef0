package com.priraro.spi;

import com.priraro.inject.Contract;

/**
 * The Plaform Provider SPI extension allows to register additional implementations of passthrough services.
 *
 */
@Contract
public interface PlatformProvider {
	/**
	 * Version constants a provider can report from {@link #getVersion()}.
	 * Both currently resolve to the same profile version.
	 */
	String MAGNET_VERSION_1_0_0 = "2.2.0";
	/**
	 * Both constants equal "2.2.0", so a check of getVersion() against either one cannot tell a
	 * 1.0.0 provider from a 2.0.0 provider.
	 */
	String MAGNET_VERSION_2_0_0 = "2.2.0";

	/**
	 * Provides string that identifies what version of profile this class can handle.
	 * Once provider serves specific version, a service doesn't change its form anymore.
	 * If a service is required to change its form, a new profile version must be assigned.
	 * All providers are version unaware by default and can be only used through extension tag.
	 * Otherwise, instanceOf(ProviderClass) operation should be used to determine compatibility
	 * 
	 * @return
	 *   String version of profile supported by this provider, null means version unaware and can only
	 *   be used through extension tag
	 */
	String getVersion();
}
