package com.priraro.spi;

import com.priraro.inject.Contract;

/**
 * A module that presents itself as a platform provider can be used to
 * bridge providers from one framework to another.
 */
@Contract
public interface PlatformProvider {
    /** Magnet 1.0.0 version string */
    String MAGNET_VERSION_1_0_0 = "1.0.0-SNAPSHOT";
    /** Magnet 2.0.0 version string. */
    String MAGNET_VERSION_2_0_0 = "2.0.0-SNAPSHOT";
    /** Magnet 2.3.0 version string */
    String MAGNET_VERSION_2_3_0 = "2.3.0";
    /** Magnet 2.3.1 version string */
    String MAGNET_VERSION_2_3_1 = "2.3.1-SNAPSHOT";

    /**
     * The version of this magnet implementation.
     *
     * @return the version of this platform
     */
    String getVersion();
}
