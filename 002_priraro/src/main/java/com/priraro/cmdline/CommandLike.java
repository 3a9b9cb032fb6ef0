package com.priraro.cmdline;

import com.priraro.inject.Contract;

/**
 * Common base of Command and CommandLineHandler: both supply short and long usage text.
 */
@Contract
public interface CommandLike {

    /**
     * Get the short description.
     *
     * @return short usage description.
     */
    String getShortUsage();

    /**
     * Gets longer description on usage.
     *
     * @return long usage description.
     */
    String getLongUsage();
}
