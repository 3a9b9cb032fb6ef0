package com.priraro.context.spi;

import com.priraro.context.api.Context;
import com.priraro.context.api.ContextBuilder;
import com.priraro.inject.Contract;

import java.io.IOException;

@Contract
public interface SessionManager
{
    /**
     * Name of the cache used for session data.
     */
    final String CACHE_NAME = "MagnetSessionCache";

    /**
     * Loads the session data into this context instance. If the session has
     * not expired or not been removed the current values of the existing
     * session in the cache will be loaded into the given context and
     * returns true, otherwise returns false;
     *
     * @param context The context to load the session information into
     * @throws java.io.IOException
     */
    boolean activate(ContextBuilder context) throws IOException;

    /**
     * Counterpart of activate: writes the context's session data back so that a later activate can
     * load it.
     */
    void passivate(Context context) throws IOException;

    /**
     * Removes any values associated with the given session ID.
     *
     * @param id The id of the session
     */
    void destroy(String id) throws IOException;
}
