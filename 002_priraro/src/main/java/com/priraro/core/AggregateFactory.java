/*
 * Declares the injectable contract for building aggregates. From a services lookup, a root
 * injector, a context service, an API class and a pipeline of provider instances keyed by SPI
 * class, it yields a map from API instances to references.
 */
package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.Injector;
import com.priraro.core.api.ServicesLookup;
import com.priraro.core.spi.ServiceProvider;
import com.priraro.inject.Contract;

import java.util.Map;

/**
 * The longer overload also takes a writable service-ranking reference and a common pipeline. The
 * shorter one receives only the per-aggregate pipeline.
 */
@Contract
public interface AggregateFactory {
    <T> Map<T, Reference<?>> create(ServicesLookup root,
                                    Injector rootInjector,
                                    ContextService ctxService,
                                    SimpleReferenceWriteable<Integer> serviceRankingRef,
                                    Class<T> apiClass,
                                    MVMap<Class<? extends ServiceProvider>, Object> servicePipeline,
                                    MVMap<Class<? extends ServiceProvider>, Object> commonServicePipeline);

    <T> Map<T, Reference<?>> create(ServicesLookup root,
                                    Injector rootInjector,
                                    ContextService ctxService,
                                    Class<T> apiClass,
                                    MVMap<Class<? extends ServiceProvider>, Object> servicePipeline);
}
