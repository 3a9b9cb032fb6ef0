package com.priraro.context.spi.common;

import com.priraro.api.MagnetUri;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * An abstraction for session stores so that ehcache, replicated caches or even stores like Infinispan can be used.
 */
public interface Store
{
    PackageTuple get(String id);

    /**
     * data holds entries to add or replace, and toRemove holds keys to delete.
     * AbstractSessionManager sends only the difference since activate.
     */
    void put(String id, MagnetUri userUri, Subject subject, Map<String, Object> data, Collection<String> toRemove);

    void remove(String id);

    /**
     * Serializable so that a store can persist or replicate it, which requires the map values to
     * be serializable too.
     */
    public static final class PackageTuple implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final MagnetUri user;
        public final Subject subject;
        public final Map<String, Object> map;

        public PackageTuple(MagnetUri user, Subject subject, Map<String, Object> map)
        {
            this.user = user;
            this.subject = subject;
            this.map = map;
        }
    }
}
