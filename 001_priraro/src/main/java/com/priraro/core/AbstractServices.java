package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.ReadOnlyTarget;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Resetable;
import com.priraro.config.common.Environment;
import com.priraro.config.common.PicoProviderHelper;
import com.priraro.core.api.Injector;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.ServiceInfoProvider;
import com.priraro.core.api.ServiceLookup;
import com.priraro.core.api.ServiceLookupException;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.core.inject.ContextualReferenceImpl;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.spi.PlatformProvider;

import java.io.PrintWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.inject.Provider;

/**
 * Abstract services registration and storage.
 */
public abstract class AbstractServices implements ServicesWriteable, ReadOnlyTarget, Resetable {
	/**
	 * Name of the system property for logging start times.
	 */
	public static final String TAG_SYSPROP_LOG_START_TIMES    = "logStartTimes"; 
    
    /**
     * Whether proxy registration is performed (disabled).
     */
    protected static final boolean REGISTER_PROXIES = false;
	/**
	 * A holder class, so the logger is created on first use of LAZY.LOG rather than when
	 * AbstractServices loads.
	 */
	protected static class LAZY {
		static PicoLogMessages LOG = PlatformLogMessages.get(PicoLogMessages.class);
	}
	protected static final Environment env = Environment.getInstance();
	protected static final PicoProviderHelper helper = PicoProviderHelper.getInstance();

	protected static final ServiceInfo NOSI = new NoServiceInfo();

	/**
	 * Orders registrations by service ranking.
	 */
	protected static final Comparator<Registration> SERVICE_RANK_COMPARATOR = new ServiceRankingComparator();
	protected MVMap<String, Registration> servicesByTypeAndName;
	
	protected final Services parent;
	protected boolean readOnly;
		
	/**
	 * Constructs a Services instance; when no map is given, one ordered by
	 * service ranking is created.
	 */
	protected AbstractServices(MVMap<String, Registration> servicesByTypeAndName, Services parent) {
		this.parent = parent;
		// A given map is used as is; only a null map gets one ordered by service ranking.
		if (null == servicesByTypeAndName) {
			servicesByTypeAndName = new MVMap<String, Registration>(SERVICE_RANK_COMPARATOR);
		}
		this.servicesByTypeAndName = servicesByTypeAndName;
	}
	
	public Services getParent() {
		return parent;
	}
	
	/**
	 * @return the number of registrations
	 */
	int getInstanceSize() {
		return servicesByTypeAndName.size();
	}
	
	@Override
	public void dump(PrintWriter out) {
		for (Map.Entry<String, List<Registration>> e : servicesByTypeAndName.entrySet()) {
			out.print(e.getKey());
			out.println(":");
			
			for (Registration r: e.getValue()) {
				out.print("  ");
				out.println(r);
			}
		}
	}
	
	@Override
	public ServiceInfo getServiceInfo(Provider<?> ref) {
		// References that are not ServiceInfo all share the NOSI placeholder.
		if ( !ServiceInfo.class.isInstance(ref)) { return NOSI; }
		return ServiceInfo.class.cast(ref);
	}
	
	@Override
	public <T> List<Reference<T>> lookup(Class<T> type) {
		doDeferredRegistration(type, true);
		@SuppressWarnings("rawtypes")
		List<Reference<T>> result = (List) servicesByTypeAndName.get(toKey(type.getName(), null, null));
		// The parent's list is used only when the local one is null or empty, and null is returned
		// when there is neither.
		if (( null == result || result.isEmpty() ) && null != parent) {
			result = parent.lookup(type);		
		}
		return result;
	}

	/**
	 * Returns the first service registration found for the specified
	 * <code>type</code>
	 * <p>
	 * If no services were registered as a <code>/contract/</code> for the
	 * specified <code>type</code>, then the desired controls are returned:
	 * <ul>
	 * <li>Throw an exception, if <code>required</code> is <code>true</code>
	 * <li>Return <code>null</code>, if <code>required</code> is <code>false</code>
	 * </ul>
	 * <p>
	 * If the first service registration resolves to a {@link Provider}, the
	 * <code>Provider</code> <code>get</code> method is NOT invoked. The
	 * reference to the <code>Provider</code> is returned.
	 * 
	 * @param type the service contract (preferably most-specific).
	 * @param required is the service <em>required</em> to be available?
	 * @return the first service, or null. 
	 */
	@Override
	public <T> Reference<T> lookupFirst(Class<T> type, boolean required) {
		doDeferredRegistration(type, true);
		@SuppressWarnings("rawtypes")
		List<Registration> list = servicesByTypeAndName.get(toKey(type.getName(), null, null));
		//NOTE: adjust the following in sync with lookupFirst(Type,Set,String,boolean)
		Reference<T> t = (list.isEmpty()) ? null : list.get(0);
		if (( null == t ) && ( null != parent )) {
			t = parent.lookupFirst(type, required);
		}
		t = handleContextualProvider(null, t, null, null, required, type);
		// Contextual providers are tried before the required check, so a provider can satisfy it.
		if (required && null == t) {
			throw new PlatformRuntimeException(type + " was expected to be found in " + toString());
		}
		return t;
	}
	
	@Override
	public <T> T lookupFirst(Class<T> type) {
		// The required lookup throws rather than returning null. The parent is tried only when the
		// local reference yields null.
		Reference<T> ref = lookupFirst(type, true);
		T t = ref.get();
		if (( null == t ) && ( null != parent )) {
			t = parent.lookupFirst(type);
		}
		return t;
	}
	
	@Override
	public <T> Reference<T> lookup(Class<T> type, String name, boolean required) {
		Reference<T> ref = lookup(type, null, name, required);
		if (( null == ref ) && ( null != parent )) {
			ref = parent.lookup(type, name, required);
		}
		return ref;
	}
	
	@Override
	public <T> T lookup(Class<T> type, String name) {
		T t = lookup(type, null, name, true).get();
		if (( null == t ) && ( null != parent )) {
			t = parent.lookup(type, name);
		}
		return t;
	}

	@Override
	public <T> Reference<T> lookup(Type type, Set<String> qualifiers, String name, boolean required) {
		if (Class.class.isInstance(type)) {
			Class<T> typeClass = Class.class.cast(type);
			// A whitespace-only name and empty qualifiers take the plain lookupFirst path.
			if (null != name && !name.trim().isEmpty() || null != qualifiers && !qualifiers.isEmpty()) {
				if (required) {
					assertIsInitialized();
				}
				assertIsSupported(false, typeClass);
				doDeferredRegistration(typeClass, required);
				String key = toKey(typeClass.getName(), name, qualifiers);
				//NOTE: adjust the following in sync with lookupFirst(Class,boolean)
				Reference<T> t = servicesByTypeAndName.getFirstValueAs(key, typeClass);
				if (( null == t ) && ( null != parent )) {
					t = parent.lookup(type, qualifiers, name, required);
				}
				t = handleContextualProvider(null, t, qualifiers, name, required, typeClass);
				// A required lookup also fails when the reference exists but get returns null.
				if (required) {
					if (null == t || null == t.get()) {
						throw new PlatformRuntimeException(key + " was expected to be found");
					}
				}
				return t;
			}
			return lookupFirst(typeClass, required);
		} else if (ParameterizedType.class.isInstance(type)) {
			throw new UnsupportedOperationException(type.toString());
		} else {
			throw new UnsupportedOperationException(type.toString());
		}
	}

	/**
	 * Facilitates injection based on PICO ContextualProvider - interprets the ctor arg/arg setter value to get a ContextualReference
	 * @param lookups optional list collecting the lookups performed.
	 * @param t the {@link Reference} to a service provider (if any).
	 * @param qualifiers optional qualifiers to constrain the rules by.
	 * @param name an optional name to disambiguate with.
	 * @param required is the service required to be available?
	 * @param clazz the type of service to be looked up.
	 * @return a reference to a service implementing the specified {@code clazz}, or null
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected <T> Reference<T> handleContextualProvider(List<ServiceLookup> lookups,
			Reference<T> t, Set<String> qualifiers, String name,
			boolean required, Class<T> clazz) {
		// look for a ContextualProvider registered under the type name
		if (null == t) {
			// With no direct registration, this picks the first ContextualProvider registered
			// under the type's name. The dependency is optional whenever the lookup is not
			// required.
			List<Reference<T>> options = (List) servicesByTypeAndName.get(clazz.getName());
			for (Reference<T> option : options) {
				Class c = option.getType();
				if (( null != c ) && ContextualProvider.class.isAssignableFrom(c)) {
					t = new ContextualReferenceImpl(clazz, qualifiers, name, !required, option);
					break;
				}
			}
		
			// check the interface hierarchy to discover any ContextualProvider that has responsibility for the arg type
			if (( null == t ) && !Injector.class.isAssignableFrom(clazz)) {
				t = handleContextualProvider(lookups, this, null, qualifiers, name, !required, clazz, false, true);
			}
		} else {
			// A Provider-typed registration is wrapped so the Provider is reached through a
			// contextual reference. A Reference-typed one is unwrapped one level by calling get.
			Class c = t.getType();
			if (null != c) {
				if (Provider.class.isAssignableFrom(c)) {
					t = new ContextualReferenceImpl(clazz, qualifiers, name, !required, t);
				} else if (Reference.class.isAssignableFrom(t.getType())) {
					t = Reference.class.cast(t.get());
				}
			}
		}
		return t;
	}

	/**
	 * Facilitates injection based on PICO ContextualProvider, searching the interface hierarchy of {@code clazz}
	 * and then all registered {@link ContextualProvider}s.
	 * @param lookups optional list collecting the lookups performed.
	 * @param services the services context to use for lookup of {@link ContextualProvider}
	 * @param targetContext the instance service that lookup results will be injected into (used for error/warning scenarios) (optional)
	 * @param qualifiers the qualifiers to filter the services by.
	 * @param name the name to filter the services by.
	 * @param isOptional is the dependency optional?
	 * @param clazz the type of service to be looked up.
	 * @param startFromClass start the search at {@code clazz} itself rather than at its interfaces.
	 * @param desperate accept any ContextualProvider regardless of name
	 * @return a reference to a service implementing the specified {@code clazz}, or null
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static public <T> Reference<T> handleContextualProvider(List<ServiceLookup> lookups, Services services, Object targetContext, Set<String> qualifiers, String name,
			boolean isOptional, Class<T> clazz, boolean startFromClass, boolean desperate) {

		// The search is depth first over the interface graph. It pops from the stack, and an
		// interface reached through several paths is searched again each time.
		ContextualDependency ctxDep = null;
		Stack<Class<?>> parents = new Stack<Class<?>>();
		if (startFromClass) {
			parents.push(clazz);
		} else {
			Class<?>[] next = clazz.getInterfaces();
			for (Class<?> i : next) { parents.add(i); }
		}
		Class parent = null;
		try {
			while (!parents.isEmpty()) {
				parent = parents.pop();
				// PlatformProvider is skipped, together with all of its superinterfaces, because
				// they are pushed only in the else branch.
				if (PlatformProvider.class == parent) {
					/* punt, not handling this case here */
				} else {
					/* Filter by contract, because the name may be found with another contract */
					List<Reference<?>> list = services.lookup(parent);
					for (Reference<?> ref : list) {
						if ((null != ref.getType()) && ContextualProvider.class.isAssignableFrom(ref.getType())) {
							// Unless desperate, a provider matches only by name or name alias.
							// With a null name and desperate false, nothing matches here.
							boolean hitIt = desperate;
							if (!desperate && (null != name)) {
								ServiceInfo si = services.getServiceInfo(ref);
								hitIt = null != si.getName() && si.getName().equals(name);
								if (!hitIt) {
									hitIt = si.getNameAliases().contains(name);
								}
							}
							if (hitIt) { // get the actual ContextualProvider and see if it returns a provider
								// The dependency is built once, from the first matching provider,
								// and is reused for every later candidate.
								if (null == ctxDep) {
									ctxDep = new ContextualReferenceImpl(clazz, qualifiers, name, isOptional, ref);
								}
								if (null != lookups) {
									lookups.add(new ServiceLookup(ref, ctxDep));
								}
								// the provider instance itself is of the requested type
								Object instance = ref.get();
								// Only an exact class match returns the provider instance itself;
								// a subclass of clazz falls through to getProvider.
								if (null != instance && clazz == instance.getClass()) {
									return (Reference<T>) instance;
								} else {
									try {
										ContextualProvider cprovider = (ContextualProvider) ContextualProvider.class.cast(instance);
										Reference<T> result = cprovider.getProvider(ctxDep);
										if (null != result) {
											return result;
										}
									} catch (Exception e) {
										// An optional dependency logs the failure and ends the
										// whole search with null. A required one rethrows, and the
										// catch below wraps it again with the interface being
										// searched.
										if (isOptional) {
											LAZY.LOG.swallowingOptionalInjectionFailure(e, targetContext);
											return null;
										} else {
											throw ( RuntimeException.class.isInstance(e) ? (RuntimeException)RuntimeException.class.cast(e) : new PlatformRuntimeException(e) );
										}
									}
								}
							}
						}
					}

					Class<?>[] next = parent.getInterfaces();
					for (Class<?> i : next) { parents.add(i); }
				}
			}
		} catch (Throwable t) {
			throw new PlatformRuntimeException("failed on " + parent, t);
		}
		
		/* Fall back to all registered ContextualProviders that support the requested type */
		try {
			PicoProviderHelper helper = PicoProviderHelper.getInstance();			
			List<Reference<ContextualProvider>> ctxProviderList = services.lookup(ContextualProvider.class);
			for (Reference<ContextualProvider> ref : ctxProviderList) {
				Set<Class<?>> supportedTargets = helper.supportedTargetsOf(ref);
				// An empty supported-target set means the provider accepts any type.
				if (supportedTargets.isEmpty() || supportedTargets.contains(clazz)) {
					boolean hitIt = desperate;
					if (!desperate && (null != name)) {
						ServiceInfo si = services.getServiceInfo(ref);
						hitIt = null != si.getName() && si.getName().equals(name);
						if (!hitIt) {
							hitIt = si.getNameAliases().contains(name);
						}
					}
					if (hitIt) { // get the actual ContextualProvider and see if it returns a provider
						if (null == ctxDep) {
							ctxDep = new ContextualReferenceImpl(clazz, qualifiers, name, isOptional, ref);
						}
						if (null != lookups) {
							lookups.add(new ServiceLookup(ref, ctxDep));
						}
						// In this fallback every failure is logged and swallowed, whatever
						// isOptional is. A result not assignable to clazz is logged and skipped.
						try {
							ContextualProvider cprovider = ref.get();
							Reference<T> result = cprovider.getProvider(ctxDep);
							if (null != result) {
								if (clazz.isAssignableFrom(result.getType())) {
									return result;
								} else {
									LAZY.LOG.invalidContextualProviderResult(result.getType(), targetContext);
								}
							}
						} catch (Exception e) {
							LAZY.LOG.swallowingOptionalInjectionFailure(e, targetContext);
						}
					}
				}
			}
			return null;
		} catch (IllegalStateException e) {
			LAZY.LOG.swallowed(e);
			return null;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public <T> List<Reference<T>> lookup(Type type, Set<String> qualifiers, String name) {
		if (Class.class.isInstance(type)) {
			Class<T> typeClass = Class.class.cast(type);
			if (null != name && !name.trim().isEmpty() || null != qualifiers && !qualifiers.isEmpty()) {
				// Unlike the single-result lookup, this always checks initialization, even without
				// required.
				assertIsInitialized();
				assertIsSupported(false, typeClass);
				doDeferredRegistration(typeClass, false);
				String key = toKey(typeClass.getName(), name, qualifiers);
				List<Registration> t = servicesByTypeAndName.get(key);
				if (( null == t || t.isEmpty() ) && ( null != parent )) {
					t = (List) parent.lookup(type, qualifiers, name);
				}
				return (List) t;
			}
			return lookup(typeClass);
		} else if (ParameterizedType.class.isInstance(type)) {
			throw new UnsupportedOperationException(type.toString());
		} else {
			throw new UnsupportedOperationException(type.toString());
		}
	}

	@Override
	public <T> T lookupFirst(Type type, Set<String> qualifiers, String name) {
		T t = lookup(type, qualifiers, name, true).get();
		if (( null == t ) && ( null != parent )) {
			t = parent.lookupFirst(type, qualifiers, name);
		}
		return t;
	}
	
	@Override
	public Object lookup(String typeName, String name) {
		try {
			// Any failure, including an unknown class name, surfaces as PlatformRuntimeException.
			Class<?> c = Class.forName(typeName);
			return lookup(c, name);
		} catch (Exception e) {
			throw new PlatformRuntimeException(e);
		}
	}

	@Override
	public Injector getInjector() {
		// A missing Injector gives null, not an exception.
		Reference<Injector> ri = lookupFirst(Injector.class, false);
		Injector injector = (null == ri ? null : ri.get());
		return injector;
	}

	@Override
	public ServiceLookupException wasExpectedToBeFound(String typeName, Set<String> qualifiers, String name, List<ServiceLookup> lookups) {
		String key = toKey(typeName, name, qualifiers);
		if (null == lookups) {
			lookups = Collections.singletonList(new ServiceLookup(typeName, qualifiers, name));
		}
		return new ServiceLookupException(key + " was expected to be found", lookups);
	}
	
	/**
	 * Builds the map key. With a standard set, contract "a.C" gives "a.C" with no name, "a.C-x"
	 * with name "x", "a.C-x[q]" with name "x" and qualifier q, and "a.C-[q]" with qualifier q
	 * only. An empty qualifier set counts as no qualifiers.
	 */
	static public String toKey(String contract, String name, Set<String> qualifiers) {
		String key;
		if (null != qualifiers && !qualifiers.isEmpty()) {
			if (null == name) {
				key = contract + '-' + qualifiers;
			} else {
				key = contract + '-' + name + qualifiers;
			}
		} else if (null == name) {
			key = contract;
		} else {
			key = contract + '-' + name;
		}
		return key;
	}

	/**
	 * A Java class name cannot contain '-', so the first '-' ends the contract part. A key
	 * starting with '-' or holding none is returned whole.
	 */
	static public String toContract(String key) {
		int pos = key.indexOf('-');
		if (pos > 0) {
			return key.substring(0, pos);
		}
		return key;
	}

	/**
	 * Hook for verifying initialization; does nothing by default.
	 */
	protected void assertIsInitialized() {
		// will be overriden as necessary.
	}
	
	protected void assertNotReadOnly() {
		if (isReadOnly()) {
			throw new IllegalStateException();
		}
	}
	

	@Override
    public boolean isReadOnly() {
        return this.readOnly;
    }
    
	@Override
    public void setReadOnly() {
        this.readOnly = true;
    }
	/**
	 * Clears out all registered services and resets the environment.
	 */
	@Override
	public void reset() {
		// Environment is shared by all instances, so reset clears global state as well as this
		// map.
		assertNotReadOnly();
		servicesByTypeAndName.clear();
		env.reset();
	}

	/**
	 * Checks that the specified <code>contract</code> is supported by
	 * <code>Services</code> and fails if not supported. Only a <code>Class</code>
	 * contract is supported.
	 * @param registration is this check for {@code register}?
	 * @param contract the contract to be supported.
	 * @throws IllegalArgumentException - if <code>contract</code> is not a <code>Class</code>
	 */
	protected void assertIsSupported(boolean registration, Type contract) {
		if (!Class.class.isInstance(contract)) {
			throw new IllegalArgumentException("contract is not supported for lookup: " + contract);
		} else {
			Class<?> c = Class.class.cast(contract);
			assertIsSupported(registration, c.getName());
		}
	}

	/**
	 * Ensure the contract is supported.
	 * @param registration is this check for {@code register}?
	 * @param contract the contract of interest
	 */
	@SuppressWarnings("unused")
	protected void assertIsSupported(boolean registration, String contract) {
		// does nothing by default; subclasses may check the contract further.
	}

	/**
	 * Performs deferred registration processing - this implementation does
	 * nothing - meant to be overridden as needed.
	 * 
	 * @param type the type of service registration to trigger proxy
	 *            registration.
	 * @param required whether the lookup is required.
	 */
	@SuppressWarnings("unused")
	protected void doDeferredRegistration(Class<?> type, boolean required) {
		// Nothing to do during deferred registration handling (by default)
	}

	/**
	 * Basically a convenience method for calling {@link #register(Object, Collection, Boolean)} with {@code null} values.
	 * <p>
	 * @see #register(Object, Collection, Boolean)
	 */
	@Override
	public Reference<?> register(Object serviceOrClass) {
		Reference<?> ref = register(serviceOrClass, null, null);
		return ref;
	}

	/**
	 * Registers the service with its own alias names, adding the specified {@code extraContracts}
	 * as contracts.
	 */
	@Override
	public Reference<?> register(Object serviceOrClass, Collection<String> extraContracts, Boolean passManagement) {
		// The object's own aliases go in as extra aliases and are merged into a set, so duplicates
		// collapse. Non-empty extraContracts force a new registration.
		List<String> aliases = aliasNamesOf(serviceOrClass);
		return register(serviceOrClass, aliases, extraContracts, false, passManagement, null);
	}

	/**
	 * This converts the specified {@code extraAliases} into <em>name</em> aliases rather than
	 * registering the services with the specified contract names.
	 * 
	 * @param serviceOrClass the service instance or provider {@link Class}
	 * @param extraAliases optional (special) list of <em>name</em> aliases to apply during service registration.
	 * @param forcedContracts optional list of contracts to register in addition; if non-empty, registration is forced.
	 * @param force should a NEW serviceRef be created (w/o de-duping)?
	 * @param passManagement should {@code serviceOrClass} be passed to the synthesized {@code Reference}, 
	 *          so it too can respond to PICO service lifecycles? If {@code null}, this is done only
	 *          if {@code serviceOrClass} is a {@link Class}.
	 * @param providerConfig optional provider configuration data.
	 * @return the registration reference
	 */
	@Override
	public Reference<?> register(Object serviceOrClass, List<String> extraAliases, Collection<String> forcedContracts, boolean force, Boolean passManagement, Object providerConfig) {
		String name = simpleNameOf(serviceOrClass);
		Set<String> aliases = new LinkedHashSet<String>(aliasNamesOf(serviceOrClass));
		if (null != extraAliases) {
			aliases.addAll(extraAliases);
		}

		Set<String> contracts = contractsOf(serviceOrClass);
		// Non-empty forced contracts turn on force below.
		if (null != forcedContracts) {
			contracts.addAll(forcedContracts);
		}

		Set<String> qualifiers = qualifiersOf(serviceOrClass);
		boolean dynamic = isDynamic(serviceOrClass);
		return register(
				serviceOrClass, 
				name, new ArrayList<String>(aliases), 
				contracts, 
				qualifiers, 
				dynamic, 
				null, 
				force || ((null != forcedContracts) && !forcedContracts.isEmpty()),
				passManagement,
				providerConfig);
	}

	/**
	 * Registers the service without aliases, service ranking or explicit management setting.
	 * @return the registration reference
	 */
	@Override
	public Reference<?> register(Object serviceOrClass, String serviceName, Set<String> contracts, Set<String> qualifiers, boolean dynamic, boolean force) {
		return register(serviceOrClass, serviceName, null, contracts, qualifiers, dynamic, null, force, null);
	}

	/**
	 * @param passManagement
	 *            should {@code serviceOrClass} be passed to the synthesized
	 *            {@code Reference}, so it too can respond to PICO service
	 *            lifecycles? If {@code null}, this is done only
	 *            if {@code serviceOrClass} is a {@link Class}.
	 * @return the registration reference
	 */
	@Override
	public Reference<?> register(Object serviceOrClass, String serviceName, List<String> aliases, Set<String> contracts, Set<String> qualifiers, boolean dynamic,
			Integer serviceRanking, boolean force, Boolean passManagement) {
		return register(serviceOrClass, serviceName, aliases, contracts, qualifiers, dynamic, serviceRanking, force, passManagement, null);
	}

	/**
	 * Registers the instance specified by {@code serviceLocatorOrClass} under each of the
	 * {@code contracts}, keyed by the {@code serviceName}, each alias and the {@code qualifiers}.
	 * <p>
	 * At most one qualifier is supported. If no {@code contracts} are given, the contracts of
	 * the service are used. If no {@code serviceRanking} is given, the ranking of the service is used.
	 * Superclasses that are singleton services are registered as well.
	 * <p>
	 * After registration, injection and, if management is owned, post-construction is performed.
	 * @param serviceLocatorOrClass the service instance or provider {@link Class}
	 * @return the registration reference
	 */
	@Override
	public Reference<?> register(Object serviceLocatorOrClass, String serviceName, List<String> aliases, Set<String> contracts, Set<String> qualifiers,
			boolean dynamic, Integer serviceRanking, boolean force, Boolean weOwnManagement,
			Object providerConfig) {
        // At most one qualifier is allowed, so a key never carries more than one. A blank service
        // name is turned into null so it keys the same as an unnamed registration.
        if (null != qualifiers && qualifiers.size() > 1) {
            throw new IllegalArgumentException("no more than one qualifier is currently supported");
        }
        if (null != serviceName) {
        	if (serviceName.trim().isEmpty()) {
	            serviceName = null;
	        }
        }
		if ( null == contracts ) {
		    contracts = contractsOf(serviceLocatorOrClass);
		}
        // The ranking defaults to 0 only when there is no service object.
        if (null == serviceRanking) {
            if (null != serviceLocatorOrClass) {
                serviceRanking = serviceRankOf(serviceLocatorOrClass);
            } else {
                serviceRanking = Integer.valueOf(0);
            }
        }
        // By default lifecycle management is owned only when a Class is registered.
        if (null == weOwnManagement) {
        	weOwnManagement = Class.class.isInstance(serviceLocatorOrClass);
        }
		int runLevel = (serviceLocatorOrClass != null) ? runLevelOf(serviceLocatorOrClass) : 0;
        Registration<?> ref = createRegistrationRef(serviceLocatorOrClass, serviceName, aliases, contracts, qualifiers, dynamic, serviceRanking.intValue(), runLevel, weOwnManagement, providerConfig);
		assert null != ref;

        aboutToRegister(ref, serviceLocatorOrClass, contracts);

		boolean added = false;
        Set<String> origContracts = null;
        Registration<Object> origRef;
		// Finding, replacing and indexing all happen under the map's lock. Without force, an
		// existing registration is kept and its contracts are remembered so the loop below skips
		// them. Without an existing one, the new ref is indexed under its type name unless it has
		// no type or is a proxy class. With force, a new entry is added only when
		// optionallyReplaceRegistration chose the new ref.
		synchronized (servicesByTypeAndName) {
			origRef = servicesByTypeAndName.findValue(ref);
			if (( null != origRef ) && !force) {
	            ServiceInfo si = getServiceInfo(origRef);
	            origContracts = si.getContracts();
				ref = optionallyReplaceRegistration(origRef, ref);
			} else if ( null == origRef) {
	            Class<?> type = ref.getType();
	            if (( null != type ) && !Proxy.isProxyClass(type)) {
	                adding(ref);
	                servicesByTypeAndName.add(type.getName(), ref);
					added = true;
	            }
			} else {
				ref = optionallyReplaceRegistration(origRef, ref);
				if (ref != origRef) {
					Class<?> type = ref.getType();
					if (!Proxy.isProxyClass(type)) {
						servicesByTypeAndName.add(type.getName(), ref);
						added = true;
					}
				}
			}
			Set<String> set = ( null == aliases 
					? null 
					: new HashSet<String>(aliases) );
			for (String contract : contracts) {
	            if (( null != origContracts ) && origContracts.contains(contract)) {
	                // already registered under this contract
	                continue;
	            }
	            assertIsSupported(true, contract);
	            register(ref, serviceName, contract, qualifiers);
				if (null != set) {
					// An empty alias becomes null. That registers the unnamed key for the
					// contract, but only when a service name exists. An alias equal to the service
					// name is skipped because the call above already used that key. Example: name
					// "svc" with aliases "", "other" and "svc" adds the keys "C" and "C-other"
					// next to "C-svc".
					for (String alias : set) {
						if (alias.trim().isEmpty()) {
							alias = null;
						}
						if (( null == alias ) && ( null != serviceName ) || ( null != alias ) && !PicoUtils.eq(serviceName, alias)) {
							register(ref, alias, contract, qualifiers);
						}
					}
				}
	        }
			if (( null != serviceLocatorOrClass ) && !Class.class.isInstance(serviceLocatorOrClass)) {
                // This applies only to instances, never to Class arguments. It walks superclasses
                // up to, but excluding, Object, and adds the ref under each one that is a
                // singleton service. addIfAbsent keeps an existing entry, and only a new entry
                // counts as added.
                for (Class<?> parent = serviceLocatorOrClass.getClass().getSuperclass(); ( null != parent) && ( Object.class != parent); parent = parent.getSuperclass()) {
                	if ((helper.isSingletonService(parent)) && servicesByTypeAndName.addIfAbsent(parent.getName(), ref)) {
                        added = true;
                    }
                }
			}
		}
		
		// This runs outside the lock, so injection and postConstruct do not hold the map. The
		// added hook fires only if a new map entry was created above.
		ref = postRegistrationInitialization(serviceLocatorOrClass, origRef, ref, weOwnManagement);
		if (added) {
			added(ref);
		}
		return ref;
	}

	/**
	 * Hook called before registration. This implementation does nothing.
	 * @param ref the registration reference
	 * @param serviceLocatorOrClass the object being registered
	 * @param contracts the contracts to register under
	 */
	@SuppressWarnings("unused")
	protected void aboutToRegister(Registration<?> ref, Object serviceLocatorOrClass, Set<String> contracts) {
		// do nothing
	}

	/**
	 * Registers {@code ref} under the key built from the contract, name and qualifiers,
	 * unless a registration without a type exists there.
	 * @param ref the registration reference
	 * @param serviceName the optional name
	 * @param contract the contract
	 * @param qualifiers the optional qualifiers
	 */
	protected void register(Registration<?> ref, String serviceName, String contract, Set<String> qualifiers) {
		String k = toKey(contract, serviceName, qualifiers);
		
		// If the key already holds a registration without a type, ref is not added. addIfAbsent
		// keeps the same ref from being listed twice under one key.
		boolean gotOne = false;
		List<Registration> contractRefs = servicesByTypeAndName.get(k);
		for (@SuppressWarnings("rawtypes") Registration contractRef : contractRefs) {
			if (null == contractRef.getType()) {
				contractRef = optionallyReplaceRegistration(contractRef, ref);
				assert null != contractRef;
				gotOne = true;
			}
		}
		if (!gotOne) {
			servicesByTypeAndName.addIfAbsent(k, ref);
		}
	}

	/**
	 * Calls {@link #register(Object, List, Collection, boolean, Boolean, Object)} with {@code force} set
	 * and {@code null} for the rest.
	 */
	@Override
	public Reference<?> registerDynamic(Object o) {
		// Force is set, so a new registration is created even when one exists. Dynamic still comes
		// from isDynamic.
		return register(o, null, null, true, null, null);
	}

	/**
	 * Registers this instance as {@link ServiceInfoProvider}, {@link Services} and
	 * {@link ServicesWriteable}, and the specified lifecycle services, if any.
	 */
	public void registerPrimitiveSelf(LifecycleServices ls, Set<String> aliasesForLifecycle) {
		Reference<?> ref; 
		// These names are passed as contracts, not aliases, so this instance is returned by
		// lookups of each interface. Force is set and management is off, so postConstruct is not
		// run.
		Set<String> aliases = new HashSet<String>(Arrays.asList(
				ServiceInfoProvider.class.getName(),
				Services.class.getName(),
				ServicesWriteable.class.getName()));
		boolean preferProxy = false;
		ref = register(this, null, null, aliases, null, false, null, true, Boolean.valueOf(preferProxy));
		assert null != ref;
		if ( null != ls ) {
			aliases = ( null == aliasesForLifecycle 
					? Collections.singleton(LifecycleServices.class.getName()) 
					: aliasesForLifecycle );
			ref = register(ls, null, null, aliases, null, false, null, true, Boolean.valueOf(preferProxy));
			assert null != ref;
		}
	}
	
	public void registerFullSelf() {
		Reference<?> ref; 
		Set<String> aliases = new HashSet<String>(Arrays.asList(
				ServiceInfoProvider.class.getName(),
				Services.class.getName(),
				ServicesWriteable.class.getName()));
		boolean preferProxy = false;
		ref = register(this, null, null, aliases, null, false, null, true, Boolean.valueOf(preferProxy));
		assert null != ref;
	}

	public MVMap<String, Reference<?>> getServicesByTypeAndName() {
		return (MVMap) servicesByTypeAndName.readOnlyClone();
	}
	/**
	 * @return always {@code true}
	 */
	@Override
	public boolean isReady() {
		return true;
	}

	/**
	 * Process what will be added before it is added.
	 * <p>
	 * This implementation does nothing.
	 * @param ref the reference to be added.
	 */
	@SuppressWarnings("unused")
	protected void adding(Registration<?> ref) {
		// Do nothing. Useful for subclasses.
	}
	
	/**
	 * Process what was added. Useful for communicating with external systems.
	 * <p>
	 * This implementation does nothing.
	 * @param ref the reference added.
	 */
	@SuppressWarnings("unused")
	protected void added(Registration<?> ref) {
		// Do nothing. Useful for subclasses.
	}

	/**
	 * Keeps the existing registration if it has a type, otherwise uses the new one.
	 * @param origRef the existing registration (if any)
	 * @param ref the new registration
	 * @return {@code origRef} if it exists and has a type, otherwise {@code ref}
	 */
	public Registration<?> optionallyReplaceRegistration(Registration<?> origRef, Registration<?> ref) {
		// Example: an existing ref with type Foo wins over the new one. An existing ref with a
		// null type is replaced.
		return ( ( null == origRef ) || ( null == origRef.getType() ) ) ? ref : origRef;
	}

	/**
	 * Performs injection and, if management is owned, {@link PostConstruct#postConstruct()}.
	 * <p>
	 * Injection is done only when {@code ref} differs from {@code origRef}, and uses the
	 * existing registration when there is one.
	 * 
	 * @param serviceOrClass
	 *            the object being registered.
	 * @param origRef
	 *            the reference to the existing registration instance (null if
	 *            not found)
	 * @param ref
	 *            the reference to the instance registered as a result of this
	 *            call.
	 * @param weOwnManagement does the instance lifecycle belong to these {@code Services}.
	 * @return the resulting registration reference
	 */
	protected Registration<?> postRegistrationInitialization(Object serviceOrClass, Registration<Object> origRef, Registration<?> ref, boolean weOwnManagement) {
        // When the existing registration was kept, ref equals origRef and no injection happens.
        // Otherwise the existing registration is injected if present, else the new one.
        if (!( origRef == ref )) {
            ref = ( null == origRef ? ref : origRef );
            Injector injector = getInjector();
            if (null != injector) {
                injector.inject(ref, serviceOrClass);
            }
        }
		
		// postConstruct runs only on an instance, since a Class object is never a PostConstruct.
		// Management defaults to false for instances, so it must be passed explicitly.
		if(weOwnManagement) {
			if (PostConstruct.class.isInstance(serviceOrClass)) {
				long pcStart = System.currentTimeMillis();
				PostConstruct.class.cast(serviceOrClass).postConstruct();
				long pcEnd = System.currentTimeMillis();
				TimeCheck.recordElapsed(serviceOrClass + ".postConstruct", pcEnd - pcStart);
				LAZY.LOG.postConstructStats(serviceOrClass, pcEnd - pcStart);
			}
		}

		return ref;
	}

	/**
	 * Create a registration instance.
	 * 
	 * @param serviceLocatorOrClass
	 *            the "thing" to turn into a registration reference. Maybe an
	 *            INSTANCE of an object that is {@link Provider}, or an
	 *            implementation {@link Class}.
	 * @param serviceName an optional name of the service being registered
	 * @param aliases optional name aliases
	 * @param contracts the contracts of the service
	 * @param qualifiers the optional qualifiers
	 * @param dynamic is this service dynamic, meaning its lifecyle can change at run-time?
	 * @param serviceRanking the service ranking
	 * @param runLevel the run level
	 * @param passManagement does the lifecycle belong to these services?
	 * @param providerConfig optional provider configuration data.
	 * @return the registration reference
	 */
	protected abstract Registration<?> createRegistrationRef(Object serviceLocatorOrClass, String serviceName, List<String> aliases, Set<String> contracts, Set<String> qualifiers, boolean dynamic, int serviceRanking, int runLevel, boolean passManagement, Object providerConfig);

	/**
	 * Releases the specified reference, invoking {@link PreDestroy#preDestroy()} on an
	 * active, managed service, and then offers it for removal.
	 * @param ref the reference to release
	 */
	protected void internalReleaseRegistrationRef(Reference<?> ref) {
		ServiceInfo si = getServiceInfo(ref);
		// preDestroy runs only for an active, managed service whose instance implements
		// PreDestroy. Removal is offered in every case.
		if ( si.isActive() && si.isManaged() && 
				PreDestroy.class.isInstance(ref.get())) {
			checkActiveDynamicBeforeRelease(ref);
			PreDestroy.class.cast(ref.get()).preDestroy();
		}
		optionallyRemoveRegistrationRef(ref);
	}

	/**
	 * Logs when an active, non-dynamic service is released.
	 * @param ref the reference being released
	 */
	protected void checkActiveDynamicBeforeRelease(Reference<?> ref) {
		ServiceInfo si = getServiceInfo(ref);
		if (si.isActive() && !si.isDynamic()) { 
			LAZY.LOG.releasingNonDynamicActiveService(ref);
		}
	}
	
	/**
	 * Optionally removes the specified reference.
	 * <p>
	 * This implementation currently does nothing.
	 * @param ref the reference to consider removing.
	 */
	protected void optionallyRemoveRegistrationRef(Reference<?> ref) {
	}

	/**
	 * @param o the service or class
	 * @return all of the contracts of the specified object
	 * @see PicoProviderHelper#allContractsOf(Object)
	 */
	protected Set<String> contractsOf(Object o) {
	    return helper.allContractsOf(o);
	}


	/**
	 * @param o the service or class
	 * @return the qualifiers of the specified object
	 * @see PicoProviderHelper#qualifiersOf(Object)
	 */
	protected Set<String> qualifiersOf(Object o) {
	    Set<String> qualifiers = helper.qualifiersOf(o);
	    return qualifiers;
	}

	/**
	 * @param o
	 * @return the simple name of the specified {@code o}
	 * @see PicoProviderHelper#simpleNameOf(Object)
	 */
	protected String simpleNameOf(Object o) {
	    String name = helper.simpleNameOf(o);
	    return name;
	}

	/**
	 * @param o the service or class
	 * @return the alias names of the specified object
	 * @see PicoProviderHelper#aliasNamesOf(Object)
	 */
	protected List<String> aliasNamesOf(Object o) {
	    List<String> names = helper.aliasNamesOf(o);
	    return names;
	}

	/**
	 * @param o the service or class
	 * @return {@code true} if the specified object can be dynamically changed.
	 */
	protected boolean isDynamic(Object o) {
		return helper.isDynamic(o);
	}

	/**
	 * @param o the service or class
	 * @return the integral service ranking of the specified object
	 */
	protected int serviceRankOf(Object o) {
		return helper.serviceRankingOf(o);
	}

	protected int runLevelOf(Object o) {
		return helper.runLevelOf(o);
	}

	/**
	 * Just a simplest-thing implementation for {@code ServiceInfo}, to
	 * represent a non-existent service.
	 */
	protected static class NoServiceInfo implements ServiceInfo {
		@Override
		public Boolean exists() {
			return Boolean.FALSE;
		}
		@Override
		public Boolean isActive() {
			return Boolean.FALSE;
		}
		@Override
		public boolean isDynamic() {
			return false;
		}
		@Override
		public String getTypeName() {
			return null;
		}
		@Override
		public String getName() {
			return null;
		}
		@Override
		public List<String> getNameAliases() {
			return null;
		}
		@Override
		public Set<String> getContracts() {
			return null;
		}
		@Override
		public Set<String> getQualifiers() {
			return null;
		}
		@Override
		public int getServiceRanking() {
			return 0;
		}
		@Override
		public int getRunLevel() {
			return 0;
		}
		@Override
		public Boolean isManaged() {
			return Boolean.FALSE;
		}
		@Override
		public boolean isConfigDriven() {
			return false;
		}
        @Override
        public Object getProviderConfiguration() {
            return null;
        }
		@Override
		public String getDescription() {
			return null;
		}
	}
}
