/*
 * Loads and saves a session's SESSION-scope attributes through a Store, writing only what changed.
 * activate fills a ContextBuilder from the stored tuple and keeps identity hashes of each loaded
 * key and value in a TRANSIENT attribute. passivate compares the context's session map against
 * those hashes and sends the store only new or replaced entries, plus the keys that disappeared.
 * destroy drops a session, and an optional tracker is told of misses, creations and destructions.
 */
package com.priraro.context.spi.common;

import com.priraro.context.api.Context;
import com.priraro.context.api.ContextBuilder;
import com.priraro.context.spi.SessionManager;
import com.priraro.context.spi.SessionStatisticsTracker;
import com.priraro.inject.Optional;
import com.priraro.spi.PlatformProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;

/**
 * Implementation of SessionManager that persists the Session context (basically a Map), not the
 * Context itself.
 * <p/>
 * Note that the session contains transient attributes, so one needs to either put non-serializable
 * objects into the "transient" scope, or the session tracker will blow up.
 */
public abstract class AbstractSessionManager implements SessionManager, PlatformProvider
{
    /**
     * TRANSIENT key that holds the checker map between activate and passivate, which keeps it out
     * of the SESSION map that gets stored.
     */
    public static final String MERGE_CHECKER_KEY = "$_MSMC_$";
    private final Store store;
    /**
     * The injection is optional, so this field may be null; each record method checks for null
     * before calling it.
     */
    @Inject @Optional
    private SessionStatisticsTracker sessionStatisticsTracker;

    public AbstractSessionManager(Store sessionStore)
    {
        assert sessionStore != null;
        this.store = sessionStore;
    }

    private Map<Object,Hashes> newMap() {
        return new HashMap<Object,Hashes>();
    }

    /**
     * Use the version of the SessionManager itself since changing it generally will not introduce
     * savable differences.
     */
    @Override
    public String getVersion()
    {
        return "1.0.0-SNAPSHOT";
    }

    @Override
    public boolean activate(ContextBuilder cb)
    {
        // A null or empty id means there is no session to load, so this returns false without
        // counting a miss.
        if (cb.getId() == null || cb.getId().isEmpty())
        {
            return false;
        }
        Store.PackageTuple pkg = store.get(cb.getId());
        if (null == pkg)
        {
            recordMiss();
            return false;
        }

        cb.attributes(Context.Type.SESSION, pkg.map);
        // User and subject are set only when stored, so any values already on the builder are kept
        // otherwise.
        if (null != pkg.user) cb.user(pkg.user);
        if (null != pkg.subject) cb.userSubject(pkg.subject);

        // Snapshot of the identity hashes of the loaded entries, taken before the operation runs,
        // for the diff in passivate.
        Map<?, Hashes> checkerMap = createMergerCheckerMap(pkg.map);
        cb.attribute(Context.Type.TRANSIENT, MERGE_CHECKER_KEY, checkerMap);
        return true;
    }

    @Override
    public void passivate(Context ctx)
    {
        if (ctx.getId() == null || ctx.getId().isEmpty())
        {
            return;
        }

        Collection<Object> attributes = ctx.getAttributes(Context.Type.TRANSIENT, MERGE_CHECKER_KEY);
        // An empty checker collection means no snapshot was stored, as when activate found
        // nothing, so a new session is counted; a null collection counts nothing.
        if (null != attributes && attributes.size() == 0)
        {
            recordCreate();
        }
        @SuppressWarnings({"unchecked"}) Map<?, Hashes> checkerMap =
                (attributes == null || attributes.size() == 0) ?
                        null : (Map<?, Hashes>) attributes.iterator().next();
        if (checkerMap != null)
        {
            ctx.removeAttribute(Context.Type.TRANSIENT, MERGE_CHECKER_KEY);
        }

        Collection<String> removed = new ArrayList<String>();
        Map<String, Object> updated = new HashMap<String, Object>();

        Map<String, Object> passivatingMap = ctx.getMap(Context.Type.SESSION);

        //do a "diff" on the existing and non-existing maps
        mergeMaps(checkerMap, passivatingMap, updated, removed);

        // With no checker, the whole session map goes into updated and removed stays empty; the
        // store also receives the user and the subject.
        store.put(ctx.getId(), ctx.getUserUri(), ctx.getUserSubject(), updated, removed);
    }

    @Override
    public void destroy(String sessionId)
    {
        // A null id fails before the store is touched, and the destroy count is recorded only
        // after the removal returns.
        if( sessionId == null ) {
            throw new NullPointerException();
        }
        store.remove(sessionId);
        recordDestroy();
    }

    private Map<?, Hashes> createMergerCheckerMap(final Map<?, ?> originalMap)
    {
        final Map<Object, Hashes> map = newMap();

        for (final Map.Entry<?, ?> entry : originalMap.entrySet())
        {
            final Object key = entry.getKey();
            final Object value = entry.getValue();

            map.put(key, new Hashes(key, value));
        }

        return map;
    }


    @SuppressWarnings({"unchecked"})
    private void mergeMaps(final Map<?, Hashes> checker,
                           final Map<?, ?> passivatingMap,
                           final Map<String, Object> updatedMap,
                           final Collection<String> removedKeys)
    {
        // With no snapshot to compare against, every current entry counts as updated.
        if (checker == null)
        {
            updatedMap.putAll((Map<? extends String, ?>) passivatingMap);
            return;
        }

        for (final Iterator<? extends Map.Entry<?, ?>> entryIterator = passivatingMap.entrySet().iterator(); entryIterator.hasNext();)
        {
            Map.Entry<?, ?> entry = entryIterator.next();
            String key = entry.getKey().toString();

            Hashes hashes = checker.remove(key);
            if (hashes == null)
            {
                updatedMap.put(key, entry.getValue());
            }
            else
            {
                Object value = entry.getValue();
                // Identity hashes detect a replaced object, not a change made inside the same
                // object. Example: loaded {a=x, b=y}, then a is set to a new object, b is
                // untouched and c is added, which gives updated {a, c}.
                if (!hashes.matches(key, value))
                {
                    updatedMap.put(key, entry.getValue());
                }
            }
            // Entries are removed from both maps as they are visited, so whatever remains in the
            // checker afterwards was loaded but is no longer present.
            entryIterator.remove();
        }

        for (Iterator<?> keyIterator = checker.keySet().iterator(); keyIterator.hasNext();)
        {
            Object key = keyIterator.next();
            // Leftover checker keys are cast to String and reported as removed; in the example,
            // deleting b during the operation gives removed [b].
            removedKeys.add((String)key);
            keyIterator.remove();
        }
    }

    /**
     * Private class to track if the key and value has changed at all
     * during execution of an operation.
     */
    @SuppressWarnings({"unchecked", "JavaDoc"})
    private static class Hashes
    {
        private final int hashedKey;
        private final int hashedValue;

        private Hashes(Object key, Object value)
        {
            // identityHashCode ignores equals and hashCode overrides, so an equal but distinct
            // object counts as changed.
            hashedKey = System.identityHashCode(key);
            hashedValue = System.identityHashCode(value);
        }

        private boolean matches(Object key, Object value)
        {
            return hashedKey == System.identityHashCode(key) &&
                    hashedValue == System.identityHashCode(value);
        }
    }

    private void recordCreate()
    {
        if (sessionStatisticsTracker != null)
        {
            sessionStatisticsTracker.created();
        }
    }

    private void recordDestroy()
    {
        if (sessionStatisticsTracker != null)
        {
            sessionStatisticsTracker.destroyed();
        }
    }

    private void recordMiss()
    {
        if (sessionStatisticsTracker != null)
        {
            sessionStatisticsTracker.missed();
        }
    }
}
