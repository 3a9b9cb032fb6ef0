package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.config.common.ContractsHandler;
import com.priraro.config.common.NanoProviderHelper;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.ServicesLookup;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ServiceRank;
import com.priraro.spi.LogicalConnector;
import com.priraro.spi.ServiceConnector;
import com.priraro.spi.ServiceDecorator;
import com.priraro.spi.ServiceInterceptor;
import com.priraro.spi.ServiceListener;
import com.priraro.spi.ServiceProvider;
import com.priraro.spi.ServiceValidator;

import java.io.Closeable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * A general helper class to create the api aggregator (ServiceConnector and ServiceMesh).
 * This contains configuration logic of when to create the ServiceMesh.
 */
class SpiToApiAggregateFactory implements AggregateFactory, Comparator<Object> {
	/*
	 * This is used as a rank inflation so that we put all generated aggregate APIs at a higher ranking than any service itself.
	 */
	private static final int SERVICE_RANK_INFLATION = 1000;


	/**
	 * Holder class, so the logger is looked up only when validate first logs an unknown provider
	 * type, not when this factory class is loaded.
	 */
	private static class LAZY {
		private static final NanoLogMessages LOG = PlatformLogMessages
				.get(NanoLogMessages.class);
	}

	/**
	 * The only provider types validate keeps; any other key in a pipeline is logged and removed
	 * from it.
	 */
	private static final Set<Class<? extends ServiceProvider>> knownTypes = new HashSet<Class<? extends ServiceProvider>>();

	static {
		knownTypes.add(ServiceDecorator.class);
		knownTypes.add(ServiceValidator.class);
		knownTypes.add(ServiceInterceptor.class);
		knownTypes.add(ServiceListener.class);
		knownTypes.add(ServiceConnector.class);
		knownTypes.add(LogicalConnector.class);
	}

	/**
	 * A wrapper around the full create method without a service ranking reference
	 * and without a common service pipeline.
	 */
	@Override
	public <T> Map<T, Reference<?>> create(ServicesLookup services,
			Injector injector, ContextService ctxService,
			Class<T> apiClass,
			MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
		// With no common pipeline, merge returns the given pipeline itself (or a new empty one),
		// and with no ranking ref no ranking is written.
		return create(services, injector, ctxService, null, apiClass, servicePipeline, null);
	}

	/**
	 * Creates the aggregated API proxies for the given api class.
	 * <p>
	 * When the pipeline has no connector and services of the api class can be looked up,
	 * each found service gets its own connector and its own proxy.
	 * Otherwise a single proxy over the configured pipeline is created.
	 * <p>
	 * The returned map is either:
	 * <ul>
	 * <li>a map of (&lt;proxy&gt;, &lt;parent Reference&gt;), one entry per looked up service</li>
	 * <li>a singleton map of the proxy to NULL</li>
	 * </ul>
	 *
	 * @param services
	 * @param injector
	 * @param ctxService
	 * @param serviceRankingRef May be {@code null} when no special service ranking is expected to be handled
	 * @param apiClass
	 * @param servicePipeline
	 * @param commonServicePipeline
	 * @return map of aggregated APIs to their replaced references
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> Map<T, Reference<?>> create(
			ServicesLookup services, Injector injector, ContextService ctxService,
			SimpleReferenceWriteable<Integer> serviceRankingRef,
			Class<T> apiClass,
			MVMap<Class<? extends ServiceProvider>, Object> servicePipeline,
			MVMap<Class<? extends ServiceProvider>, Object> commonServicePipeline) {
		// Merge both the pipelines
		servicePipeline = merge(servicePipeline, commonServicePipeline);
		// Non-empty only when the pipeline has no connector and the lookup found services; each
		// found reference then maps to its own SimpleConnector.
		Map<Reference<?>, Reference<?>> replacements = ensureConnector(services, injector, apiClass, servicePipeline);

		// Was there a list of service replacements?
		if (null != replacements && !replacements.isEmpty()) {
			HashMap<T,Reference<?>> result = new HashMap<T,Reference<?>>();
			// use the replacements to handle the actual Service API.
			for (Map.Entry<Reference<?>, Reference<?>> e : replacements.entrySet()) {
				Reference<?> oldOne = e.getKey();
				Reference<?> newOne = e.getValue();

				boolean connectorHandled = false;
				// Each entry works on its own clone. Adding the connector to the shared pipeline
				// would give later entries several connectors and fail validate.
				MVMap<Class<? extends ServiceProvider>, Object> servicePipelineClone = servicePipeline.clone();

				if (SimpleConnector.class.isInstance(newOne)) {
					Object svc = newOne.get();

					if (ServiceMesh.class.isInstance(svc)) {
						ServiceMesh aggregate = ServiceMesh.class.cast(svc);

						MVMap<Class<? extends ServiceProvider>, Object> subPipeline = aggregate.getServicePipeline();
						//Merge configuration occurs here
						merge2(servicePipelineClone, subPipeline);
						connectorHandled = true;
					}
				}
				if (!connectorHandled) {
					// happy case: there's exactly one service to bind to.
					servicePipelineClone.add(ServiceConnector.class, newOne);
				}

				// Validate runs before sort because it removes unknown provider types and checks
				// the connector rule that sort does not.
				validate(apiClass, servicePipelineClone);
				servicePipelineClone = sort(servicePipelineClone);
				/*
				 * Determine the service ranking if so required.
				 */
				if (null != serviceRankingRef) {
					int serviceRanking = serviceRankingOf(servicePipelineClone);
					// The ref value is only ever raised, never lowered, across the entries.
					Integer prev = serviceRankingRef.get();
					if (null != prev) {
						serviceRanking = Math.max(serviceRanking, prev);
					}
					/*
					 * Inflate the serviceRanking to ensure generated API is always higher.
					 */
					serviceRankingRef.set(serviceRanking + SERVICE_RANK_INFLATION);
				}

				// A set, because Proxy.newProxyInstance rejects repeated interfaces, and the same
				// interface can come from getInterfaces, the contracts and the fixed list.
				// getInterfaces covers only interfaces declared directly on the type.
				Set<Class<?>> ifaces = new HashSet<Class<?>>();
				ifaces.addAll(Arrays.asList(oldOne.getType().getInterfaces()));
				ifaces.addAll(ContractsHandler.contractClassesOf(oldOne.getType()));
				ifaces.add(apiClass);
				ifaces.add(PostConstruct.class);
				ifaces.add(PreDestroy.class);
				ifaces.add(Closeable.class);
				ifaces.add(ServiceMesh.class);
				// Every interface must be visible from this class's loader, otherwise
				// Proxy.newProxyInstance throws IllegalArgumentException.
				T proxy = (T) Proxy.newProxyInstance(getClass().getClassLoader(),
						ifaces.toArray(new Class<?>[0]),
						new AggregateInvocationHandler(ctxService, apiClass, servicePipelineClone));
				result.put(proxy, oldOne);
			}
			return result;
		} else {
			// Also reached when services is null or the lookup found nothing. In that case the
			// pipeline must already hold one connector, or validate throws.
			validate(apiClass, servicePipeline);
			servicePipeline = sort(servicePipeline);
			// Runs after sort. The LogicalConnector's +1000 in compare puts it at index 0 of the
			// connector list.
			handleLogicalConnectors(servicePipeline);
			/*
			 * Determine the service ranking if so required.
			 */
			if (null != serviceRankingRef) {
				int serviceRanking = serviceRankingOf(servicePipeline);
				/*
				 * Inflate the serviceRanking to ensure generated API is always higher.
				 */
				serviceRankingRef.set(serviceRanking + SERVICE_RANK_INFLATION);
			}

			// defer to a regular service connector
			T proxy = (T) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { apiClass, ServiceMesh.class },
					new AggregateInvocationHandler(ctxService, apiClass, servicePipeline));
			// singletonMap accepts a null value, so there is no parent reference here.
			return Collections.singletonMap(proxy, null);
		}
	}

	/**
	 * Merges the servicePipeline and commonServicePipeline.
	 * The servicePipeline itself is left untouched; a copy is returned when a
	 * commonServicePipeline is given. Never returns {@code null}.
	 *
	 * @param servicePipeline
	 * @param commonServicePipeline
	 * @return the merged pipeline
	 */
	protected MVMap<Class<? extends ServiceProvider>, Object> merge(
			MVMap<Class<? extends ServiceProvider>, Object> servicePipeline,
			MVMap<Class<? extends ServiceProvider>, Object> commonServicePipeline) {
		// Without a common pipeline the caller's own map is returned uncopied, so later steps such
		// as validate act on it.
		if (null == commonServicePipeline) {
			if (null == servicePipeline) {
				servicePipeline = new MVMap<Class<? extends ServiceProvider>, Object>();
			}
			return servicePipeline;
		}

		// Cloned so that addOrReplace does not change the caller's map.
		servicePipeline = (null == servicePipeline) ? new MVMap<Class<? extends ServiceProvider>, Object>() : servicePipeline.clone();
		servicePipeline.addOrReplace(commonServicePipeline);
		return servicePipeline;
	}

	protected void merge2(
		MVMap<Class<? extends ServiceProvider>, Object> servicePipeline,
		MVMap<Class<? extends ServiceProvider>, Object> subServicePipeline) {

		servicePipeline.addOrReplace(subServicePipeline);
	}

	protected Map<Reference<?>, Reference<?>> ensureConnector(ServicesLookup services,
			Injector injector,
			Class<?> apiClass,
			MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
		List<Object> connectors = (null == servicePipeline) ? Collections.emptyList() : servicePipeline.get(ServiceConnector.class);
		// Only a pipeline with no ServiceConnector entries at all gets connectors from the lookup.
		if (null != services && 0 == connectors.size()) {
			int logicalConnectors = countLogical(connectors);
			if (0 == logicalConnectors) {
				HashMap<Reference<?>,Reference<?>> replacements = new HashMap<Reference<?>,Reference<?>>();
				// A null or empty lookup gives an empty map. Create treats that like null and
				// builds a single proxy.
				List<Reference<?>> refs = services.lookup(apiClass);
				if (null != refs && !refs.isEmpty()) {
					for (Reference<?> ref : refs) {
						SimpleConnector connector = new SimpleConnector(ref, injector);
						replacements.put(ref, connector);
					}
				}
				return replacements;
			}
		}
		return null;
	}

	protected void handleLogicalConnectors(MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
		List<Object> connectors = servicePipeline.get(ServiceConnector.class);
		int logical = countLogical(connectors);
		// Replace the collection of ServiceConnector with the single LogicalConnector instance.
		if (logical > 0) {
			// Validate allows at most one LogicalConnector per pipeline.
			assert(1 == logical); // should have been checked in validate()

			//Get the logical connector, and retrofit it with the physical connectors
			Object logicalConnector = connectors.get(0);
			boolean removed = servicePipeline.remove(ServiceConnector.class, logicalConnector);
			assert(removed);

			LogicalConnector.class.cast(logicalConnector).setPhysicalConnectors(connectors);
			servicePipeline.putOne(ServiceConnector.class, logicalConnector);
		}
	}

	protected void validate(Class<?> apiClass, MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
		List<Object> connectors = (null == servicePipeline) ? Collections.emptyList()
			: servicePipeline.get(ServiceConnector.class);
		int logicalConnectors = countLogical(connectors);

		// Passes with exactly one LogicalConnector (plus any physical ones), or with no
		// LogicalConnector and exactly one connector. For example [logical, a, b] passes, while
		// [a, b] and [] throw.
		if (logicalConnectors > 1 || 0 == logicalConnectors && 1 != connectors.size()) {
			throw new IllegalStateException("A single connector is currently mandatory for each api type: " + apiClass
				+ ":" + connectors + "-" + servicePipeline);
		}

		// remove unknown ServiceProvider types from list
		Stack<Class<?>> ignores = null;
		// Keys are collected first and removed after the loop, because removing them during keySet
		// iteration could throw ConcurrentModificationException.
		for (Class<? extends ServiceProvider> sp : servicePipeline.keySet()) {
			if (!knownTypes.contains(sp)) {
				if (null == ignores) {
					ignores = new Stack<Class<?>>();
				}
				ignores.push(sp);
			}
		}
		if (null != ignores) {
			while (!ignores.isEmpty()) {
				Class<?> ignore = ignores.pop();
				LAZY.LOG.unknownServiceProviderType(ignore);
				boolean removed = null != servicePipeline.remove(ignore);
				assert(removed);
			}
		}
	}

	protected int countLogical(List<Object> connectors) {
		int i = 0;
		for (Object o : connectors) {
			if (LogicalConnector.class.isInstance(o)) i++;
		}
		return i;
	}

	protected MVMap<Class<? extends ServiceProvider>, Object> sort(MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
		MVMap<Class<? extends ServiceProvider>, Object> sorted = new MVMap<Class<? extends ServiceProvider>, Object>();
		for (Class<? extends ServiceProvider> provider : servicePipeline.keySet()) {
			@SuppressWarnings("unchecked")
			List<Object> list = servicePipeline.get(provider);
			// Every key must map to at least one provider.
			if (list.isEmpty()) {
				throw new PlatformRuntimeException("invalid configuration");
			}
			list = sort(list);
			sorted.addAll(provider,  list);
		}
		return sorted;
	}

	protected List<Object> sort(List<Object> list) {
		// A single-element list is returned as is. Longer lists are sorted on a copy, so the
		// source order is left unchanged.
		if (1 == list.size()) return list;
		list = new ArrayList<Object>(list);
		Collections.sort(list, this);
		return list;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		ServiceRank sr0a = arg0.getClass().getAnnotation(ServiceRank.class);
		int sr0b = (LogicalConnector.class.isInstance(arg0)) ? SERVICE_RANK_INFLATION : 0;
		ServiceRank sr1a = arg1.getClass().getAnnotation(ServiceRank.class);
		int sr1b = (LogicalConnector.class.isInstance(arg1)) ? SERVICE_RANK_INFLATION : 0;

		int rank0 = sr0b + ((null == sr0a) ? 5 : sr0a.value());
		int rank1 = sr1b + ((null == sr1a) ? 5 : sr1a.value());
		return rank1 - rank0;
	}

	/**
	 * Determine the ServiceRanking of the service pipeline being discussed in context.
	 * There might be zero, one or many ranked instances in the pipeline.
	 *
	 * @param servicePipeline
	 * @return the highest of all the service rankings contained in the service pipeline, or 0
	 */
	protected int serviceRankingOf(MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
		NanoProviderHelper helper = NanoProviderHelper.getInstance();
		// Starting at 0 means an empty pipeline, or one with only negative rankings, yields 0.
		int max = 0;
		for (Map.Entry<Class<? extends ServiceProvider>, List<Object>> entry : servicePipeline.entrySet()) {
			for (Object o : entry.getValue()) {
				int serviceRanking = helper.serviceRankingOf(o);
				max = Math.max(max, serviceRanking);
			}
		}
		return max;
	}
}
