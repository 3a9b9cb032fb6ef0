/*
 * Registry of providers keyed by unique name, seeded in the constructor from every provider type
 * ProviderHelper reports and open to later additions and removals. Lookups return fresh HashSets
 * built from the map's current values. They filter either by ConfiguredByDef matching or by a
 * wildcard pattern on names. forName reuses the definition filter to turn an alias into a single
 * config type. It throws when nothing matches or the matches do not narrow to exactly one type.
 */
package com.priraro.config.def.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.Utils;
import com.priraro.common.api.Version;
import com.priraro.config.common.BasicConfiguredByDef;
import com.priraro.config.common.ClassResolver;
import com.priraro.config.common.ProviderHelper;
import com.priraro.config.spi.AvailableProviders;
import com.priraro.config.spi.ConfiguredByDef;
import com.priraro.config.spi.Provider;
import com.priraro.utils.WildcardMatcher;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * An aggregating registry for Providers.
 *
 */
@Singleton
@Version("1.0.0-SNAPSHOT")
public class DefaultAvailableProviders implements AvailableProviders, ClassResolver {

    //===========================================================================================
    //   Fields
    //===========================================================================================

    private final ConcurrentHashMap<String, Provider<?>> providers = new ConcurrentHashMap<String, Provider<?>>();

    //===========================================================================================
    //   Constructors
    //===========================================================================================

    public DefaultAvailableProviders() {
        ProviderHelper ph = ProviderHelper.getInstance();
        List<Class<?>> types = ph.getAvailableProviderTypes();
        for (Type type : types) {
            // Any type that yields no provider, or one without a name, aborts construction, so one
            // bad type stops the whole registry from being built.
            Provider<?> provider = ph.toProvider(type);

            if (null != provider && null != provider.getName()) {
                addProvider(provider);
            } else {
                throw new IllegalStateException("name is required: " + type);
            }
        }
    }

    //===========================================================================================
    //   Methods from AvailableProviders interface
    //===========================================================================================

    @Override
    public void addProvider(Provider<?> provider) {
        if (null != provider && null != provider.getName()) {
            Utils.assertIsValid(provider);
            // putIfAbsent makes the duplicate check and the insert one atomic step; a second
            // provider under an existing name is rejected, and the first stays registered.
            Provider<?> prev = providers.putIfAbsent(provider.getName(), provider);
            if (null != prev) {
                throw new IllegalStateException(
                        "duplicate provider names are not permitted - "
                                + provider.getName());
            }

            providers.put(provider.getName(), provider);
        } else {
            // Null providers and null names are rejected before reaching the map, which cannot
            // hold null keys.
            throw new IllegalStateException("name is required");
        }
    }

    @Override
    public Provider<?> getProvider(String name) {
        return providers.get(name);
    }

    @Override
    public Set<Provider<?>> getProviders() {
        // A copy, so callers can change the result without touching the registry.
        return new HashSet<Provider<?>>(providers.values());
    }

    @Override
    public Set<Provider<?>> getProviders(ConfiguredByDef def, boolean strongMatch){
        // This local set shadows the field, which is why the loop reads this.providers.
        HashSet<Provider<?>> providers = new HashSet<Provider<?>>();
        for(Provider<?> provider : this.providers.values()){
            Set<ConfiguredByDef> defs = provider.getConfiguredByTypes();
            // Providers declaring no configured-by definitions never match; one matching
            // definition is enough, hence the break.
            if(null != defs){
                for(ConfiguredByDef d : defs){
                    if(def.matches(d, strongMatch)){
                        providers.add(provider);
                        break;
                    }
                }
            }
        }

        return providers;
    }

    @Override
    public Set<Provider<?>> getProviders(String likeName){
        WildcardMatcher wm = new WildcardMatcher(likeName);

        HashSet<Provider<?>> providers = new HashSet<Provider<?>>();
        for(Provider<?> provider : this.providers.values()){
            // Only provider names are tested against the pattern.
            if(wm.matches(provider.getName())){
                providers.add(provider);
            }
        }
        return providers;
    }

    @Override
    public boolean removeProvider(Provider<?> provider) {
        // The two-argument remove deletes the entry only while the name still maps to an equal
        // provider, so a different provider registered under the same name is left in place.
        return providers.remove(provider.getName(), provider);
    }

    @Override
    public Class<?> forName(String name) throws ClassNotFoundException {
        if (null == name) {
            throw new PlatformRuntimeException();
        }

        /**
         * The alias given may exist in two forms
         * <ul>
         *     <li>
         *         There is one system provider which, ideally, is configured by this definition (i.e. exemplar) and
         *         correspondingly has a single config type
         *     </li>
         *     <li>
         *         There are one or more config-driven system providers are configured by this definition (i.e. exemplar)
         *         with one or more config types
         *     </li>
         * </ul>
         * Java allows returning a single class object, so any ambiguousness is in resolvable by definition.
         */
        BasicConfiguredByDef bcd = new BasicConfiguredByDef(null, name);
        // Candidates are found with strongMatch false against a definition built from the name
        // alone.
        Set<Provider<?>> providers = getProviders(bcd, false);
        if (0 == providers.size()) {
            throw new ClassNotFoundException(name);
        }

        // Several providers are accepted only when together they declare exactly one config type.
        // Providers that all declare X resolve to X, while one declaring X and another declaring Y
        // is ambiguous.
        if (1 != providers.size()) {
            // same alias, more than one provider; only acceptable if they share a single config type
            HashSet<Class<?>> configTypes = new HashSet<Class<?>>();
            for (Provider<?> p : providers) {
                configTypes.addAll(p.getConfigTypes());
            }

            if (1 != configTypes.size()) {
                // Always throws, so the return below runs only for a single shared type.
                throwAliasIsAmbiguous(name, providers);
            }

            // the single config type shared by the providers
            return configTypes.iterator().next();
        }

        Provider<?> p = providers.iterator().next();
        Set<Class<?>> configTypes = p.getConfigTypes();
        // A lone provider must still declare exactly one config type; zero or several raise the
        // ambiguity error.
        if (1 != configTypes.size()) {
            throw new PlatformRuntimeException("alias is ambiguous: " + name + "; there should be a single config type. Types declared: " + configTypes);
        }

        // the single config type
        return configTypes.iterator().next(); // single entry
    }

    /**
     * Never returns normally; the message lists the providers through the set's toString.
     */
    public static void throwAliasIsAmbiguous(String name, Set<?> providers) {
        throw new PlatformRuntimeException("alias is ambiguous: " + name + "; there should be a single config-driven provider per type. Providers declared: " + providers);
    }
}
