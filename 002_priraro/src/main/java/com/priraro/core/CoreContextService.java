/*
 * Keeps a per-thread current context, and lets callers build contexts and run code inside them.
 * ContextBuilderImpl collects an identity and attributes in three maps (session, conversation and
 * transient), then runs the injected decorators. Its build() then makes a ContextImpl whose maps
 * are fresh copies or, when there is a parent, partly shared with that parent. ContextImpl keeps
 * one ConcurrentHashMap per Type, turns repeated adds into a CSSet, and searches up the parent
 * chain when a key or map is missing. runInContext and callInContext run the before-add-ons,
 * install the context in a ThreadLocal with a nesting counter, and run the work. They then restore
 * the previous context and run the after-add-ons, and add() throws once manual_addOns reports
 * read-only, which setReadOnly requests.
 */
package com.priraro.core;

import com.priraro.api.MagnetUri;
import com.priraro.common.MVMap;
import com.priraro.common.NanoUtils;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.ReadOnlyTarget;
import com.priraro.common.api.Reference;
import com.priraro.context.api.Context;
import com.priraro.context.api.Context.Type;
import com.priraro.context.api.ContextBuilder;
import com.priraro.context.api.ContextBuilderDecorator;
import com.priraro.context.api.ContextService;
import com.priraro.context.spi.AfterContextRunnable;
import com.priraro.context.spi.BeforeContextRunnable;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.Optional;
import com.priraro.inject.ServiceRank;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.security.auth.Subject;

/**
 * Contextual service for contextual data. Each context has an ID and may have
 * a parent context. Contextual data is made up of a map of keys to values.
 * Values can be serializable objects or a collection of such objects (for
 * multi-valued data).
 * 
 */
@Singleton
@ServiceRank(4)
public class CoreContextService implements ContextService, ReadOnlyTarget {
    
    /**
     * Holder class, so the log bundle is looked up when LOG is first used rather than when
     * CoreContextService is loaded.
     */
    private static class LAZY {
        private static final NanoLogMessages LOG = PlatformLogMessages.get(NanoLogMessages.class);
    }
    
    /**
     * Keys in manual_addOns that separate the runnables run before the work from those run after
     * it.
     */
    private static enum Mode {
        BEFORE, AFTER
    }
    
    private static final boolean DEEP_COPY_ON_PUT = false;
    
    /**
     * One shared target stream for the check in serializedVersionOf; each check opens a new
     * ObjectOutputStream on it.
     */
    private static final NOPOutputStream nopOs = new NOPOutputStream();
    
    /**
     * Checks that obj can be written with Java serialization and, if so, returns the same object
     * uncopied. If writing throws, the failure is logged under key and null is returned, so the
     * attribute is later stored as a null value instead of being rejected. A null obj is returned
     * without any check.
     */
    static Object serializedVersionOf(String key, Object obj) {
        // for the time being cheese out the serialization but still make sure its valid
        if (null != obj) {
            try {
                final ObjectOutputStream oos = new ObjectOutputStream(
                                                                      CoreContextService.nopOs);
                oos.writeObject(obj);
                oos.close();
            }
            catch (final Exception e) {
                LAZY.LOG.notSerializable(key, obj);
                obj = null;
            }
        }
        return obj;
    }
    
    /**
     * Throws PlatformRuntimeException when value is neither Serializable nor the NullMarker
     * instance. Callers check keys with allowNull false and values with allowNull true, so only a
     * null value returns early.
     */
    private static void assertSerializable(final Object value, final boolean allowNull) {
        if (null == value) {
            if (allowNull) {
                // nulls allowed for values (but not attribute keys)
                return;
            }
        }
        if (!Serializable.class.isInstance(value)) {
            if (!NullMarker.isNull(value)) {
                throw new PlatformRuntimeException("The object " + value + " of class "
                                                   + value.getClass().getName()
                                                   + " is not Serializable");
            }
        }
    }
    
    /**
     * Returns a new ConcurrentHashMap, either empty or holding the entries of prevMap. It is used
     * both to create maps lazily and to hand out copies. ConcurrentHashMap rejects null keys and
     * values, which is why null values are stored as the NullMarker instance throughout this
     * class.
     */
    private static Map<String, Object> newMap(final Map prevMap) {
        // use a concurrent hash map
        if (null == prevMap) {
            return new ConcurrentHashMap<String, Object>();
        }
        return new ConcurrentHashMap<String, Object>(prevMap);
    }
    
    /** holds the values of a multi-valued attribute */
    private static class CSSet extends CopyOnWriteArraySet<Object> {
        private static final long serialVersionUID = -1855972726534388535L;
    }
    
    /**
     * Context holding an identity and three attribute maps, one per Type. Each map sits behind a
     * SimpleReferenceWriteable so that build() can give a child the same holder as its parent, and
     * the fields are assigned directly by ContextBuilderImpl.build().
     */
    static class ContextImpl implements Context {
        private static final long serialVersionUID = 1L;
        
        /**
         * Identity and attribute reads fall back to this context when the local value, key or map
         * is missing.
         */
        private ContextImpl parent;
        /**
         * Null until getId() first runs, unless build() copied an id from the builder; volatile so
         * that an id generated on one thread is visible to others.
         */
        private volatile String uuid;
        private MagnetUri userUri;
        private Subject userSubject;
        
        /**
         * Set by close() and cleared by any put(), so a closed context opens again on its next
         * single-value write.
         */
        private boolean closed;
        
        /**
         * Holders for the TRANSIENT, CONVERSATION and SESSION maps. A holder may contain null,
         * meaning there is no local map yet and reads defer to the parent.
         */
        private SimpleReferenceWriteable<Map<String, Object>> trans;
        private SimpleReferenceWriteable<Map<String, Object>> conv;
        private SimpleReferenceWriteable<Map<String, Object>> sess;
        
        @Override
        public String getId() {
            // Generates a random UUID string (36 characters in five hyphen-separated hex groups)
            // on first use.
            if (null == uuid) {
                // compute
                uuid = UUID.randomUUID()
                    .toString();
            }
            return uuid;
        }
        
        @Override
        public String toString() {
            return getId();
        }
        
        /**
         * Marks the context closed, drops its identity and closes the whole parent chain. It then
         * empties the conversation and session maps but leaves the transient map alone. Since a
         * child shares its parent's conversation holder, and its session holder when the ids
         * match, clearing them also empties the parent's data.
         */
        @Override
        public void close() {
            closed = true;
            userUri = null;
            userSubject = null;
            if (null != parent) {
                parent.close();
            }
            close(conv);
            close(sess);
        }
        
        @Override
        public boolean isClosed() {
            return closed;
        }
        
        /**
         * Empties the map held by ref without replacing the holder, so later writes reuse the
         * same, now empty, map.
         */
        protected void close(final SimpleReferenceWriteable<Map<String, Object>> ref) {
            final Map<String, Object> map = ref.get();
            if (null != map) {
                map.clear();
            }
        }
        
        @Override
        public MagnetUri getUserUri() {
            // An unset user falls back along the parent chain; a value set on this context wins
            // over the parent's.
            if ((null == userUri) && (null != parent)) {
                return parent.getUserUri();
            }
            return userUri;
        }
        
        @Override
        public Subject getUserSubject() {
            if ((null == userSubject) && (null != parent)) {
                return parent.getUserSubject();
            }
            return userSubject;
        }
        
        @Override
        public boolean hasAttribute(final Type type, final String key) {
            // Only the local map is checked; parents are not consulted. mapOf still validates the
            // key for SESSION and CONVERSATION, so a non-serializable key throws here.
            final SimpleReferenceWriteable<Map<String, Object>> mapRef = mapOf(type, key, null);
            final Map<String, Object> map = mapRef.get();
            if (null == map) {
                return false;
            }
            return map.containsKey(key);
        }
        
        @Override
        public void setAttribute(final Type type, final String key, final Object value) {
            // mapOf validates key and value before anything is stored. The write replaces any
            // earlier value or CSSet for key.
            final SimpleReferenceWriteable<Map<String, Object>> mapRef = mapOf(type, key, value);
            final Map<String, Object> map = mapRef.get();
            // create the map lazily
            if (null == map) {
                // Creates the map on first write; a child's transient holder starts out empty when
                // the builder had no transient entries.
                mapRef.set(CoreContextService.newMap(null));
            }
            put(mapRef.get(), key, value);
        }
        
        @Override
        public void addAttribute(final Type type, final String key, final Object value) {
            // Null keys are rejected here explicitly, whatever the Type.
            if (null == key) {
                throw new IllegalArgumentException();
            }
            final SimpleReferenceWriteable<Map<String, Object>> mapRef = mapOf(type, key, value);
            Map<String, Object> map = mapRef.get();
            // create the map lazily
            if (null == map) {
                mapRef.set(map = CoreContextService.newMap(null));
            }
            // The second add turns the entry into a set. For example add(k,"a") stores "a",
            // add(k,"b") replaces it with CSSet{a,b}, and add(k,"c") appends c. Because it is a
            // set, adding "a" twice leaves CSSet{a}. A stored NullMarker counts as empty, so the
            // next add overwrites it.
            final Object previous = map.get(key);
            if (null == previous || NullMarker.isNull(previous)) {
                put(map, key, value);
            }
            else {
                if (previous instanceof CSSet) {
                    ((CSSet) previous).add(value);
                }
                else {
                    assert (map != previous);
                    final CSSet set = new CSSet();
                    set.add(previous);
                    set.add(value);
                    map.put(key, set);
                }
            }
        }
        
        @Override
        public void addAllAttributes(final Type type, final Map<Object, Object> recoveredMap) {
            // Keys are converted with toString(). Each entry goes through addAttribute, so a key
            // that is already present becomes multi-valued rather than being replaced.
            for (final Map.Entry<Object, Object> e : recoveredMap.entrySet()) {
                addAttribute(type, e.getKey()
                    .toString(), e.getValue());
            }
        }
        
        /**
         * Write path for plain values. It reopens a closed context and stores null as the
         * NullMarker instance, since ConcurrentHashMap throws on null values.
         */
        protected void put(final Map<String, Object> map, final String key, Object value) {
            // whenever we put, we are open again
            closed = false;
            
            // we use this to back out nulls
            if (null == value) {
                value = NullMarker.getInstance();
            }
            map.put(key, value);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public <T> T getFirstAttribute(final Type type, final String key) {
            // For a multi-valued entry, returns the first element in insertion order, which
            // CopyOnWriteArraySet keeps. A stored NullMarker comes back as null and ends the
            // search. Only a missing map or key moves the lookup to the parent, so a child's value
            // hides its parent's value.
            final SimpleReference<Map<String, Object>> mapRef = mapOf(type, key, null);
            final Map<String, Object> map = mapRef.get();
            if (null != map) {
                Object value = map.get(key);
                if (CSSet.class.isInstance(value)) {
                    return (T) CSSet.class.cast(value).iterator()
                        .next();
                }
                if (null != value) {
                    value = NullMarker.isNull(value) ? null : value;
                    return (T) value;
                }
            }
            if (null != parent) {
                return parent.getFirstAttribute(type, key);
            }
            return null;
        }
        
        @Override
        public <T> Set<T> getAttributes(final Type type, final String key) {
            // Returns a read-only result. A multi-valued entry is copied into an ordered
            // LinkedHashSet, a single value becomes a one-element set (a NullMarker gives {null}),
            // and a missing map or key defers to the parent, ending in an empty set at the root.
            final SimpleReference<Map<String, Object>> mapRef = mapOf(type, key, null);
            final Map<String, Object> map = mapRef.get();
            // simple
            if (null == map) {
                // Current context has not been initialized with values.
                // Check against the parent context but not against itself
                if (null != parent && this != parent) {
                    return parent.getAttributes(type, key);
                }
                return Collections.emptySet();
            }
            else {
                final Object previous = map.get(key);
                if (null == previous) {
                    // Current context does not have this key, check parent
                    if (null != parent) {
                        return parent.getAttributes(type, key);
                    }
                    // no parent
                    return Collections.emptySet();
                }
                // The copy keeps callers from seeing later adds to the live CSSet.
                if (CSSet.class.isInstance(previous) && !NullMarker.isNull(previous)) {
                    // A defensive copy is necessary since the set is mutable
                    try {
                        return Collections.unmodifiableSet(new LinkedHashSet<T>(
                                                                                (Collection) CSSet.class.cast(previous)));
                    }
                    catch (final RuntimeException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
                else {
                    // single element
                    return Collections.singleton((T) (NullMarker.isNull(previous) ? null : previous));
                }
            }
        }
        
        @Override
        public void removeAttribute(final Type type, final String key) {
            // When a local map exists, only that map is changed, even if the key lives only in the
            // parent. The parent is asked only when this context has no map of that Type at all.
            final SimpleReference<Map<String, Object>> mapRef = mapOf(type, key, null);
            final Map<String, Object> m = mapRef.get();
            if (null != m) {
                m.remove(key);
            }
            else {
                if (null != parent) {
                    parent.removeAttribute(type, key);
                }
            }
        }
        
        @Override
        public Map<String, Object> getMap(final Type type) {
            // Returns a copy of the local map, so callers cannot change the context through it.
            // Values keep their stored form, so NullMarker and CSSet entries appear as they are.
            // With no local map it returns the parent's result or, at the root, an immutable empty
            // map; parent entries are never merged in.
            SimpleReference<Map<String, Object>> map;
            if (Type.CONVERSATION == type) {
                map = conv;
            }
            else if (Type.SESSION == type) {
                map = sess;
            }
            else if (Type.TRANSIENT == type) {
                map = trans;
            }
            else {
                throw new IllegalStateException(String.valueOf(type));
            }
            final Map<String, Object> m = map.get();
            if (null == m) {
                // if we have a parent, defer to that
                return null == parent ? Collections.<String, Object> emptyMap()
                    : parent.getMap(type);
            }
            else {
                return CoreContextService.newMap(m);
            }
        }
        
        /**
         * Picks the holder for type. For SESSION and CONVERSATION only, it requires a Serializable
         * key and a value that is Serializable or null; TRANSIENT accepts anything. Read paths
         * pass a null value, which always passes, and any other Type, including null, throws
         * IllegalStateException.
         */
        private SimpleReferenceWriteable<Map<String, Object>> mapOf(final Type type,
                                                                    final String key,
                                                                    final Object value) {
            if (Type.CONVERSATION == type) {
                CoreContextService.assertSerializable(key, false);
                CoreContextService.assertSerializable(value, true);
                return conv;
            }
            if (Type.SESSION == type) {
                CoreContextService.assertSerializable(key, false);
                CoreContextService.assertSerializable(value, true);
                return sess;
            }
            if (Type.TRANSIENT == type) {
                return trans;
            }
            throw new IllegalStateException(String.valueOf(type));
        }
        
        /**
         * Logs only when an identity was already set and either part differs, so the first
         * assignment and repeating the same pair stay silent. The new pair is stored in every
         * case; storing nulls makes getUserUri and getUserSubject fall back to the parent again.
         */
        @Override
        public void setIdentity(final MagnetUri uri, final Subject subject) {
            // log when a different existing identity is replaced
            if (((null != userUri) || (null != userSubject))
                && (!PicoUtils.eq(userUri, uri) || !PicoUtils.eq(userSubject, subject))) {
                LAZY.LOG.replacingIdentity(userUri, userSubject, uri, subject);
            }
            userUri = uri;
            userSubject = subject;
        }
        
        /**
         * Minimum initialization
         */
        public ContextImpl() {
        }
    }
    
    /** default builder to create contexts */
    class ContextBuilderImpl implements ContextBuilder {
        /**
         * State collected until build(). The three maps follow the same NullMarker and CSSet
         * conventions as ContextImpl.
         */
        private MagnetUri userUri;
        private Subject userSubject;
        private String uuid;
        private ContextImpl parent;
        private Map<String, Object> sess = CoreContextService.newMap(null);
        private Map<String, Object> conv = CoreContextService.newMap(null);
        private Map<String, Object> trans = CoreContextService.newMap(null);
        
        @Override
        public String getId() {
            return uuid;
        }
        
        @Override
        public ContextBuilder id(final String uuid) {
            // An id can be set only once; a second call throws even when it passes the same value.
            if (null != this.uuid) {
                throw new IllegalStateException();
            }
            this.uuid = uuid;
            return this;
        }
        
        @Override
        public ContextBuilder user(final MagnetUri user) {
            // Once a user is set, passing a different one throws, while an equal one is accepted.
            if ((null != userUri) && !NanoUtils.eq(user, userUri)) {
                throw new IllegalStateException();
            }
            if (null == user) {
                userUri = null;
            }
            else {
                userUri = user;
            }
            return this;
        }
        
        @Override
        public MagnetUri getUserUri() {
            return userUri;
        }
        
        @Override
        public Subject getUserSubject() {
            return userSubject;
        }
        
        @Override
        public ContextBuilder userSubject(final Subject s) {
            userSubject = s;
            return this;
        }
        
        @Override
        public Map<String, Object> currentMapOf(final Type type) {
            // Read-only view over the builder's live map, so later attribute() calls show through
            // it.
            return Collections.unmodifiableMap(mapOf(type));
        }
        
        private Map<String, Object> mapOf(final Type type) {
            if (Type.SESSION == type) {
                return sess;
            }
            else if (Type.CONVERSATION == type) {
                return conv;
            }
            else if (Type.TRANSIENT == type) {
                return trans;
            }
            throw new IllegalStateException(String.valueOf(type));
        }
        
        @Override
        public ContextBuilder attribute(final Type type, final String key, final Object value) {
            // Session and conversation keys must be serializable, and their values go through
            // serializedVersionOf, so a non-serializable value is logged and stored as null
            // instead of throwing. Transient values are stored as given. Repeated calls for one
            // key accumulate into a CSSet through put().
            if (Type.SESSION == type) {
                CoreContextService.assertSerializable(key, false);
                put(sess, key, CoreContextService.serializedVersionOf(key, value));
            }
            else if (Type.CONVERSATION == type) {
                CoreContextService.assertSerializable(key, false);
                put(conv, key, CoreContextService.serializedVersionOf(key, value));
            }
            else if (Type.TRANSIENT == type) {
                put(trans, key, value);
            }
            else {
                throw new IllegalStateException(String.valueOf(type));
            }
            return this;
        }
        
        @Override
        public ContextBuilder attributes(final Type type, final Map<String, Object> attributes) {
            // Each entry goes through attribute(), so the per-Type checks and the accumulation
            // both apply.
            for (final Map.Entry<String, Object> e : attributes.entrySet()) {
                attribute(type, e.getKey()
                    .toString(), e.getValue());
            }
            return this;
        }
        
        @Override
        public ContextBuilder parent(final Context ctx) {
            // Only contexts made by this service are accepted, since build() reads the parent's
            // holders directly.
            if (!ContextImpl.class.isInstance(ctx)) {
                throw new IllegalArgumentException(String.valueOf(ctx));
            }
            parent = ContextImpl.class.cast(ctx);
            return this;
        }
        
        /**
         * Merges value into map. A CSSet is unpacked and each element merged separately, so sets
         * never nest. A first value, or one replacing NullMarker, is stored with null turned into
         * NullMarker. A later value turns the entry into a CSSet, so the builder adds values and
         * never replaces them.
         */
        protected void put(final Map<String, Object> map, final String key, final Object value) {
            if (value instanceof CSSet) {
                for (final Object v : ((CSSet) value)) {
                    put(map, key, v);
                }
                return;
            }
            final Object previous = map.get(key);
            if (null == previous || NullMarker.isNull(previous)) {
                map.put(key, null == value ? NullMarker.getInstance() : value);
            }
            else {
                if (previous instanceof CSSet) {
                    ((CSSet) previous).add(value);
                }
                else {
                    assert (map != previous);
                    assert (map != value);
                    final CSSet set = new CSSet();
                    set.add(previous);
                    set.add(value);
                    map.put(key, set);
                }
            }
        }
        
        @Override
        public Context build() {
            // Decorators run first, so the identity and attributes they add become part of the
            // built context.
            decorate();
            final ContextImpl ctx = new ContextImpl();
            // set up parent
            ctx.parent = (null == parent ? CoreContextService.tlContext.get() : parent);
            // With no explicit parent, the thread's current context is used as the parent, so a
            // context built inside runInContext is nested under it.
            if (ctx.parent == ctx) {
                ctx.parent = null;
                throw new IllegalArgumentException("should be a new context");
            }
            
            // if no id is set, getId() generates one when needed
            ctx.uuid = uuid;
            
            // Identity is passed by reference; the Subject is made read-only after it has been
            // handed over.
            ctx.userUri = userUri;
            ctx.userSubject = userSubject;
            // A root context gets copies of all three builder maps, so later changes to the
            // builder do not reach it.
            if (null == ctx.parent) {
                ctx.sess = new SimpleReferenceWriteable<Map<String, Object>>(
                                                                             CoreContextService.newMap(sess));
                ctx.conv = new SimpleReferenceWriteable<Map<String, Object>>(
                                                                             CoreContextService.newMap(conv));
                ctx.trans = new SimpleReferenceWriteable<Map<String, Object>>(
                                                                              CoreContextService.newMap(trans));
            }
            else {
                // session is shared with the parent only if the ids match
                if ((null != ctx.parent) && NanoUtils.eq(ctx.uuid, ctx.parent.getId())) {
                    // group
                    ctx.sess = ctx.parent.sess;
                    // Same id as the parent: the parent's session holder is shared, and builder
                    // entries are merged in by put(), so a key the parent already has becomes
                    // multi-valued.
                    copy(ctx.sess, sess);
                }
                else {
                    // Different ids: the child gets its own session map copied from the builder,
                    // and none of the parent's session entries are copied.
                    ctx.sess = new SimpleReferenceWriteable<Map<String, Object>>(
                                                                                 CoreContextService.newMap(sess));
                }
                // conversation is always shared with the parent
                ctx.conv = ctx.parent.conv;
                // The conversation holder is always the parent's, so builder conversation entries
                // land in a map that the parent and every child of that parent see.
                copy(ctx.conv, conv);
                // transient gets its own holder, left empty if there is nothing to copy
                ctx.trans = new SimpleReferenceWriteable<Map<String, Object>>(trans.isEmpty() ? null
                                                                                             : CoreContextService.newMap(trans));
            }
            // A read-only Subject has read-only principal and credential sets, which also affects
            // everyone else holding the same Subject object.
            if (null != userSubject) {
                userSubject.setReadOnly();
            }
            return ctx;
        }
        
        /**
         * Merges each builder entry into the map held by dest, unpacking CSSets element by
         * element.
         */
        protected void copy(final SimpleReferenceWriteable<Map<String, Object>> dest,
                            final Map<String, Object> map) {
            for (final Map.Entry<String, Object> e : map.entrySet()) {
                put(dest.get(), e.getKey(), e.getValue());
            }
        }
        
        /**
         * Applies each injected ContextBuilderDecorator to this builder in reverse list order, so
         * the last decorator in the list runs first. Inside the loop the name cbd means the single
         * decorator, shadowing the service's list.
         */
        protected void decorate() {
            if (null != cbd && !cbd.isEmpty()) {
                final List<Reference<ContextBuilderDecorator>> reversed = new LinkedList<Reference<ContextBuilderDecorator>>(
                                                                                                                             cbd);
                Collections.reverse(reversed);
                for (final Reference<ContextBuilderDecorator> cbdRef : reversed) {
                    final ContextBuilderDecorator cbd = cbdRef.get();
                    cbd.decorate(this);
                }
            }
        }
    }
    
    /** per-thread current context */
    private static final ThreadLocal<AtomicInteger> tlNestingLevel = new ThreadLocal<AtomicInteger>();
    /**
     * The thread's current ContextImpl. tlNestingLevel counts the active run/call frames on the
     * thread: the outermost exit sets the context back to null, while inner exits restore the
     * context that was current before.
     */
    private static final ThreadLocal<ContextImpl> tlContext = new ThreadLocal<ContextImpl>();
    
    /**
     * Decorators applied by every builder this service creates; null is treated as none.
     */
    @Optional
    @Inject
    private List<Reference<ContextBuilderDecorator>> cbd;
    
    /**
     * Add-ons registered through add(), keyed by Mode.
     */
    private final MVMap<Mode, Object> manual_addOns = new MVMap<Mode, Object>();
    
    /**
     * Injected before-runnables, run after the manually added ones; null is treated as none.
     */
    @Optional
    @Inject
    private List<Reference<BeforeContextRunnable>> dyna_beforeAddOns;
    
    /**
     * Injected after-runnables, run before the manually added ones in after().
     */
    @Optional
    @Inject
    private List<Reference<AfterContextRunnable>> dyna_afterAddOns;
    
    @Override
    public Context getCurrentContext() throws PlatformRuntimeException {
        // Null when no run or call is active on this thread.
        return CoreContextService.tlContext.get();
    }
    
    @Override
    public ContextBuilder createBuilder() {
        return new ContextBuilderImpl();
    }
    
    /**
     * Runs the callable with ctx as the thread's current context, then returns its result or
     * rethrows its exception. If a before add-on throws, nothing is installed and the callable
     * does not run. Since before() sits outside the try, the counter is only decremented for runs
     * that were installed.
     */
    @Override
    public <T> T callInContext(final Context ctx, final Callable<T> callable) throws Exception {
        assert (null != ctx);
        assert (null != callable);
        if (!ContextImpl.class.isInstance(ctx)) {
            throw new IllegalArgumentException(String.valueOf(ctx));
        }
        final ContextImpl previousCtx = CoreContextService.tlContext.get();
        final ContextImpl ctxi = before(ContextImpl.class.cast(ctx));
        try {
            return callable.call();
        }
        finally {
            // Nesting example: running A and then B inside it raises the count to 2. Leaving B
            // drops it to 1 and restores A, and leaving A drops it to 0 and clears the context.
            if (0 == CoreContextService.tlNestingLevel.get()
                .decrementAndGet()) {
                CoreContextService.tlContext.set(null); // cleanup if 0
            }
            else {
                CoreContextService.tlContext.set(previousCtx); // restore previous
            }
            after(ctx);
        }
    }
    
    /**
     * Same steps as callInContext for a Runnable; an unchecked exception from the runnable
     * propagates after the cleanup.
     */
    @Override
    public void runInContext(final Context ctx, final Runnable runnable) {
        assert (null != ctx);
        assert (null != runnable);
        if (!ContextImpl.class.isInstance(ctx)) {
            throw new IllegalArgumentException(String.valueOf(ctx));
        }
        final ContextImpl previousCtx = CoreContextService.tlContext.get();
        final ContextImpl ctxi = before(ContextImpl.class.cast(ctx));
        try {
            runnable.run();
        }
        finally {
            if (0 == CoreContextService.tlNestingLevel.get()
                .decrementAndGet()) {
                CoreContextService.tlContext.set(null); // cleanup if 0
            }
            else {
                CoreContextService.tlContext.set(previousCtx); // restore previous
            }
            after(ctx);
        }
    }
    
    /**
     * Runs the manual before-runnables, then the injected ones, wrapping any exception in
     * PlatformRuntimeException. Only after all of them succeed is ctx made current and the
     * per-thread counter created at 1 or incremented.
     */
    protected ContextImpl before(final ContextImpl ctx) {
        // Add-ons
        for (final Object provider : manual_addOns.get(Mode.BEFORE)) {
            try {
                BeforeContextRunnable.class.cast(provider)
                    .runBefore(ctx);
            }
            catch (final Exception e) {
                throw new PlatformRuntimeException(e);
            }
        }
        // Dynamically woven in
        if (null != dyna_beforeAddOns) {
            for (final Reference<BeforeContextRunnable> provider : dyna_beforeAddOns) {
                try {
                    provider.get()
                        .runBefore(ctx);
                }
                catch (final Exception e) {
                    throw new PlatformRuntimeException(e);
                }
            }
        }
        CoreContextService.tlContext.set(ctx);
        // The counter object stays in the ThreadLocal and is reused by later runs on the thread;
        // it drops back to 0 rather than being removed.
        AtomicInteger nestingLevel = CoreContextService.tlNestingLevel.get();
        if (null == nestingLevel) {
            nestingLevel = new AtomicInteger(1);
            CoreContextService.tlNestingLevel.set(nestingLevel);
        }
        else {
            nestingLevel.incrementAndGet();
        }
        return ctx;
    }
    
    /**
     * Runs after the current context has been reset. Injected after-runnables go first, with their
     * failures wrapped; the manual ones follow, and their exceptions propagate unwrapped.
     */
    protected void after(final Context ctx) {
        // Dynamically ordered
        if (null != dyna_afterAddOns) {
            for (final Reference<AfterContextRunnable> provider : dyna_afterAddOns) {
                try {
                    provider.get()
                        .runAfter(ctx);
                }
                catch (final Exception e) {
                    throw new PlatformRuntimeException(e);
                }
            }
        }
        for (final Object provider : manual_addOns.get(Mode.AFTER)) {
            AfterContextRunnable.class.cast(provider)
                .runAfter(ctx);
        }
    }
    
    /**
     * Throws IllegalStateException once manual_addOns is read-only.
     */
    protected CoreContextService add(final BeforeContextRunnable runnable) {
        assertNotReadOnly();
        manual_addOns.add(Mode.BEFORE, runnable);
        return this;
    }
    
    protected CoreContextService add(final AfterContextRunnable runnable) {
        assertNotReadOnly();
        manual_addOns.add(Mode.AFTER, runnable);
        return this;
    }
    
    private void assertNotReadOnly() {
        if (isReadOnly()) {
            throw new IllegalStateException();
        }
    }
    
    /**
     * The read-only state is that of manual_addOns; the injected add-on lists are not affected by
     * it.
     */
    @Override
    public boolean isReadOnly() {
        return manual_addOns.isReadOnly();
    }
    
    @Override
    public void setReadOnly() {
        manual_addOns.setReadOnly();
    }
    
}
