/*
 * Availability filter that allows a class only outside tool mode and only when the "kernel.mode"
 * system property is not set.
 */
package com.priraro.common;

import com.priraro.config.common.Environment;
import com.priraro.inject.AvailabilityFilter;
import com.priraro.sysprop.SysProp;

public class NotToolMode
    implements AvailabilityFilter
{
    @Override
    public boolean isAllowed(Class<?> c)
    {
        return ! Environment.getInstance().isToolMode()
               && ! SysProp.isSet("kernel.mode", false);
    }
}
