package com.priraro.common;

import com.priraro.config.common.Environment;
import com.priraro.inject.AvailabilityFilter;

public class ServerRuntimeEnvValidation
    implements AvailabilityFilter
{
    @Override
    public boolean isAllowed(Class<?> c)
    {
        return isServer();
    }

    /**
     * Tool mode is checked first, so it rules out server even without an Android context.
     */
    public static boolean isServer()
    {
        Environment env = Environment.getInstance();

        if (env.isToolMode())
        {
            return false;
        }

        // an Android context in the environment means this is not a server
        Object ctx = env.getVal("android.content.Context");
        return null == ctx;
    }
}
