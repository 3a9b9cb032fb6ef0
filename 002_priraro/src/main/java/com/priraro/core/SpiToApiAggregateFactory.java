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
import com.priraro.core.api.PostStarted;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.ServicesLookup;
import com.priraro.core.api.Shutdown;
import com.priraro.core.api.Startup;
import com.priraro.core.spi.ServiceProvider;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ServiceRank;
import com.priraro.spi.LogicalConnector;
import com.priraro.spi.ServiceConnector;
import com.priraro.spi.ServiceDecorator;
import com.priraro.spi.ServiceInterceptor;
import com.priraro.spi.ServiceListener;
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
 * Builds dynamic proxies for an api type over a pipeline of SPI providers. It is also the
 * comparator ordering providers within one pipeline slot.
 */
class SpiToApiAggregateFactory implements AggregateFactory, Comparator<Object> {

  /**
   * Added to the pipeline ranking before it is published, e.g. a highest provider ranking of 5 is
   * stored as 1005.
   */
  private static final int SERVICE_RANK_INFLATION = 1000;

  private static class LAZY {
    private static final NanoLogMessages LOG = PlatformLogMessages.get(NanoLogMessages.class);
  }

  /**
   * The provider types that validate keeps. Any other key is logged and removed from the pipeline.
   */
  private static final Set<Class<? extends ServiceProvider>> knownTypes = new HashSet<>();

  static {
    knownTypes.add(ServiceDecorator.class);
    knownTypes.add(ServiceValidator.class);
    knownTypes.add(ServiceInterceptor.class);
    knownTypes.add(ServiceListener.class);
    knownTypes.add(ServiceConnector.class);
    knownTypes.add(LogicalConnector.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Map<T, Reference<?>> create(ServicesLookup services, Injector injector,
                                         ContextService ctxService,
                                         SimpleReferenceWriteable<Integer> serviceRankingRef,
                                         Class<T> apiClass,
                                         MVMap<Class<? extends ServiceProvider>, Object> servicePipeline,
                                         MVMap<Class<? extends ServiceProvider>, Object> commonServicePipeline) {
    // merge
    servicePipeline = merge(servicePipeline, commonServicePipeline);
    // make sure there is a connector
    Map<Reference<?>, Reference<?>> replacements = ensureConnector(services, injector, apiClass, servicePipeline);
    // With no replacements, one proxy covers the whole pipeline and maps to a null original
    // reference.
    if (null == replacements || replacements.isEmpty()) {
      if (!validate(apiClass, servicePipeline)) {
        return null;
      }
      // sort the service providers based on rank
      servicePipeline = sort(servicePipeline);
      // handle logical connectors
      handleLogicalConnectors(servicePipeline);
      if (null != serviceRankingRef) {
        int serviceRanking = serviceRankingOf(servicePipeline);
        serviceRankingRef.set(serviceRanking + SERVICE_RANK_INFLATION);
      }

      HashSet<Class<?>> ifaces = new HashSet<>();
      ifaces.add(apiClass);
      ifaces.add(ServiceMesh.class);

      // In this branch the proxy implements only the api type and ServiceMesh.
      T proxy = (T)Proxy.newProxyInstance(getClass().getClassLoader(),
          ifaces.toArray(new Class[0]),
          new AggregateInvocationHandler(ctxService, apiClass, servicePipeline));
      return Collections.singletonMap(proxy, null);
    }
    else {
      // replacements were made: build one proxy per replaced service.
      HashMap<T, Reference<?>> result = new HashMap<>();
      for (Map.Entry<Reference<?>, Reference<?>> e : replacements.entrySet()) {
        Reference<?> oldOne = e.getKey();
        Reference<?> newOne = e.getValue();
        boolean connectorHandled = false;
        // Each replaced service gets its own pipeline copy, so one replacement's connector does
        // not leak into the others.
        MVMap<Class<? extends ServiceProvider>, Object> servicePipelineClone = servicePipeline.clone();
        // When the new connector wraps another aggregate, its pipeline is merged in instead of
        // adding the connector, flattening nested meshes.
        if (newOne instanceof SimpleConnector) {
          Object svc = newOne.get();
          if (svc instanceof ServiceMesh) {
            ServiceMesh aggregate = (ServiceMesh)svc;
            MVMap<Class<? extends ServiceProvider>, Object> subPipeline = aggregate.getServicePipeline();
            merge2(servicePipelineClone, subPipeline);
            connectorHandled = true;
          }
        }

        if (!connectorHandled) {
          servicePipelineClone.add(ServiceConnector.class, newOne);
        }

        // One invalid pipeline makes the whole call return null, even when proxies for earlier
        // entries were built.
        if (!validate(apiClass, servicePipelineClone)) {
          return null;
        }
        // sort the service providers based on rank
        servicePipelineClone = sort(servicePipelineClone);
        if (null != serviceRankingRef) {
          int serviceRanking = serviceRankingOf(servicePipelineClone);
          // Takes the larger of this pipeline's ranking and the value serviceRankingRef already
          // holds, before inflating.
          Integer prev = serviceRankingRef.get();
          if (null != prev) {
            serviceRanking = Math.max(serviceRanking, prev);
          }
          serviceRankingRef.set(serviceRanking + SERVICE_RANK_INFLATION);
        }


        // The proxy exposes the replaced class's direct interfaces and contracts plus the
        // lifecycle interfaces, so it can stand in for the original and receive the same
        // callbacks.
        HashSet<Class<?>> ifaces = new HashSet<>();
        ifaces.addAll(Arrays.asList(oldOne.getType().getInterfaces()));
        ifaces.addAll(ContractsHandler.contractClassesOf(oldOne.getType()));
        ifaces.add(apiClass);
        ifaces.add(PostConstruct.class);
        ifaces.add(Startup.class);
        ifaces.add(PostStarted.class);
        ifaces.add(PreDestroy.class);
        ifaces.add(Shutdown.class);
        ifaces.add(Closeable.class);
        ifaces.add(ServiceMesh.class);

        T proxy = (T)Proxy.newProxyInstance(getClass().getClassLoader(),
            ifaces.toArray(new Class[0]),
            new AggregateInvocationHandler(ctxService, apiClass, servicePipelineClone));
        // Keyed by proxy; the value is the reference it replaces.
        result.put(proxy, oldOne);
      }
      return result;
    }
  }

  /**
   * Combines 2 service pipelines into one giving precedence to the first.
   * If both service pipelines are specified (i.e. not null's), the result's precedence must
   * always be higher with those servicepipeline entries coming from the first ({@code servicePipeline}) ; those
   * entries already present in  {@code commonServicePipeline} can appear after.
   *
   * @param servicePipeline       the given servicePipeline entries, which precedence should override; may be
   *                              {@code null}
   * @param commonServicePipeline another <emph>common</emph> servicepipeline which bottom precedence must be
   *                              guaranteed.
   * @return the resulting service pipeline, a mutable entry.
   */
  protected MVMap<Class<? extends ServiceProvider>, Object> merge(MVMap<Class<? extends ServiceProvider>, Object> servicePipeline,
                                                                  MVMap<Class<? extends ServiceProvider>, Object> commonServicePipeline) {
    // Without a common pipeline the given one is returned without copying, so later adds change
    // the caller's map.
    if (null == commonServicePipeline) {
      if (null == servicePipeline) {
        servicePipeline = new MVMap<Class<? extends ServiceProvider>, Object>();
      }
      return servicePipeline;
    }
    else {
      // The copy leaves the caller's map untouched before the common entries are applied.
      servicePipeline = null == servicePipeline ? new MVMap<Class<? extends ServiceProvider>, Object>() : servicePipeline.clone();
      servicePipeline.addOrReplace(commonServicePipeline);
      return servicePipeline;
    }
  }

  protected void merge2(MVMap<Class<? extends ServiceProvider>, Object> servicePipeline, MVMap<Class<? extends ServiceProvider>, Object> subServicePipeline) {
    servicePipeline.addOrReplace(subServicePipeline);
  }

  /**
   * Makes sure the services of {@code apiClass} are reachable through a connector.
   * <ul>
   * <li>if the {@code servicePipeline} contains no connector, each service found for {@code apiClass} is
   * wrapped in a {@link SimpleConnector} and the returned map holds the service to connector replacements</li>
   * <li>if the {@code servicePipeline} contains a single, logical connector, a {@link SimpleConnector} for each
   * service found for {@code apiClass} is added to the {@code servicePipeline} and {@code null} is returned</li>
   * <li>otherwise, or if {@code services} is {@code null}, {@code null} is returned</li>
   * </ul>
   *
   * @param services the services context for this call
   * @param injector the injector handed to the created connectors
   * @param apiClass the api expected type
   * @param servicePipeline the service pipeline, possibly {@code null}
   * @return the replacements, or {@code null} if no replacement was made.
   */
  protected Map<Reference<?>, Reference<?>> ensureConnector(ServicesLookup services,
                                                            Injector injector,
                                                            Class<?> apiClass,
                                                            MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
    HashMap<Reference<?>, Reference<?>> replacements = null;
    // A null pipeline counts as having no connectors.
    List<Object> connectors = null == servicePipeline ? Collections.emptyList() : servicePipeline.get(ServiceConnector.class);
    if (null != services) {
      // With no connector at all, every service found for apiClass becomes a replacement wrapped
      // in a SimpleConnector.
      if (0 == connectors.size()) {
        int logicalConnectors = countLogical(connectors);
        if (0 == logicalConnectors) {
          replacements = new HashMap<Reference<?>, Reference<?>>();
          List<? extends Reference<?>> refs = services.lookup(apiClass);
          for (Reference<?> ref : refs) {
            SimpleConnector connector = new SimpleConnector(ref, injector);
            replacements.put(ref, connector);
          }
        }
      }
      // A single logical connector gets one SimpleConnector per service added beside it.
      // handleLogicalConnectors later hands these to it.
      if (1 == connectors.size()) {
        int logicalConnectors = countLogical(connectors);
        if (1 == logicalConnectors) {
          List<? extends Reference<?>> refs = services.lookup(apiClass);
          for (Reference<?> ref : refs) {
            SimpleConnector connector = new SimpleConnector(ref, injector);
            servicePipeline.add(ServiceConnector.class, connector);
          }
        }
      }
    }
    return replacements;
  }

  protected void handleLogicalConnectors(MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
    List<Object> connectors = servicePipeline.get(ServiceConnector.class);
    int logical = countLogical(connectors);
    if (logical > 0) {
      // with the validation earlier, there should exactly be one logical connector
      assert 1 == logical;
      // Relies on sort having put the logical connector first, since compare adds 1000 to a
      // LogicalConnector's rank.
      Object logicalConnector = connectors.get(0);
      boolean removed = servicePipeline.removeEntry(ServiceConnector.class, logicalConnector);
      assert removed;
      ((LogicalConnector)logicalConnector).setPhysicalConnectors(connectors);
      // replace and put it back
      servicePipeline.putOne(ServiceConnector.class, logicalConnector);
    }
  }

  /**
   * Returns {@code true} if the service pipeline is ok; {@code false} otherwise, in which case the hosted
   * service will be created in a unavailable state. Unknown service provider types are removed from the pipeline.
   *
   * @return {@code true} if the service pipeline is ok; {@code false} otherwise.
   */
  protected boolean validate(Class<?> apiClass, MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
    List<Object> connectors = null == servicePipeline ? Collections.emptyList() : servicePipeline.get(ServiceConnector.class);
    int logicalConnectors = countLogical(connectors);
    // Passes with exactly one connector of any kind, or with exactly one logical connector among
    // any number of others. Zero connectors, several non-logical ones or two logical ones fail.
    if (logicalConnectors <= 1 && !(0 == logicalConnectors && 1 != connectors.size())) {
      // Unknown keys are collected first and removed after the loop, so the key set is not changed
      // while it is iterated.
      Stack<Class<?>> ignores = null;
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
          assert removed;
        }
      }
      return true;
    }
    else {
      IllegalStateException e = new IllegalStateException("A single connector is currently mandatory for each api type: " + apiClass +
          ":" + connectors + "-" + servicePipeline);
      LAZY.LOG.nonFatalServicePipelineException(apiClass, e);
      return false;
    }
  }

  protected int countLogical(List<Object> connectors) {
    int i = 0;
    for (Object o : connectors) {
      if (o instanceof LogicalConnector) {
        ++i;
      }
    }
    return i;
  }

  /**
   * Rebuild the currently list with the components ranked by their service ranking.
   */
  @SuppressWarnings("unchecked")
  protected MVMap<Class<? extends ServiceProvider>, Object> sort(MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
    MVMap<Class<? extends ServiceProvider>, Object> sorted = new MVMap<>();
    for (Class<? extends ServiceProvider> provider : servicePipeline.keySet()) {
      List<Object> list = servicePipeline.get(provider);
      // An empty slot list is rejected as invalid configuration.
      if (list.isEmpty()) {
        throw new PlatformRuntimeException("invalid configuration");
      }
      list = sort(list);
      sorted.addAll(provider, list);
    }
    return sorted;
  }

  protected List<Object> sort(List<Object> list) {
    // A single-element list is returned as is. Longer lists are sorted on a copy, leaving the
    // input unchanged.
    if (1 == list.size()) {
      return list;
    }
    else {
      list = new ArrayList<Object>(list);
      Collections.sort(list, this);
      return list;
    }
  }

  @Override
  public int compare(Object arg0, Object arg1) {
    ServiceRank sr0a = arg0.getClass().getAnnotation(ServiceRank.class);
    int sr0b = arg0 instanceof LogicalConnector ? 1000 : 0;
    ServiceRank sr1a = arg1.getClass().getAnnotation(ServiceRank.class);
    int sr1b = arg1 instanceof LogicalConnector ? 1000 : 0;
    // Rank is the @ServiceRank value or ServiceRank.DEFAULT, plus 1000 for a LogicalConnector.
    // E.g. a logical connector of rank 0 gives 1000 and sorts before one of rank 10.
    int rank0 = sr0b + (null == sr0a ? ServiceRank.DEFAULT : sr0a.value());
    int rank1 = sr1b + (null == sr1a ? ServiceRank.DEFAULT : sr1a.value());
    // Descending order, e.g. rank 10 sorts before rank 5.
    return rank1 - rank0; // higher the rank, higher the probability to appear at the beginning
  }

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

  @Override
  public <T> Map<T, Reference<?>> create(ServicesLookup services, Injector injector, ContextService ctxService, Class<T> apiClass, MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
    // Short form with no ranking output and no common pipeline.
    return create(services, injector, ctxService, null, apiClass, servicePipeline, null);
  }
}
