package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.Injector;
import com.priraro.core.api.ServicesLookup;
import com.priraro.inject.Contract;
import com.priraro.spi.ServiceProvider;

import java.util.Map;

/**
 * A Service that constructs the elements of an aggregate service
 */
@Contract
public interface AggregateFactory {
  <T> Map<T, Reference<?>> create(
      ServicesLookup sl, Injector injector,
      ContextService ctxService,
      SimpleReferenceWriteable<Integer> countRef,
      Class<T> apiClass,
      MVMap<Class<? extends ServiceProvider>, Object> servicePipeline,
      MVMap<Class<? extends ServiceProvider>, Object> pipelineOverrides);

  <T> Map<T, Reference<?>> create(
      ServicesLookup sl, Injector injector,
      ContextService ctxService,
      Class<T> apiClass,
      MVMap<Class<? extends ServiceProvider>, Object> servicePipeline);
}
