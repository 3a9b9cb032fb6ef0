package com.priraro.core;

import com.priraro.common.DynamicIdentity;
import com.priraro.common.api.Reference;

/**
 * Represents the static registration details of a service.
 * Instances of {@code Registration} may be used by an application to
 * {@link com.priraro.core.api.ServicesWriteable#unregister(Registration) unregister} a previously registered service.
 * The service is referenced by the {@link #get() implementing object}.
 * Additional meta-data is associated to the service, for examples see {@link #isDynamic()}.
 */
public interface Registration<T> extends Reference<T>, DynamicIdentity {

  /**
   * returns true if a given service should be eagerly realized when the services are rebuilt.
   * Essentially a managed service is being started up immediately upon node startup and any service modification.
   */
  boolean isManaged();

  /**
   * Controls if a service is a dynamic behavior aspect of the node or not. A dynamic service follows the following
   * behavior:
   * <ul>
   * <li>
   * it gets fully recreated on {@link com.priraro.core.api.ServicesReadable#reparse(com.priraro.core.api.ReparseSuggestions)}
   * along with the configuration rebuild.
   * </li>
   * <li>
   * it gets fully reprocessed in each {@link com.priraro.context.api.ContextService} instances across the context,
   * i.e. its {@link com.priraro.core.api.Injector#inject(Object, com.priraro.context.api.ContextService)} method is
   * invoked. And this processing is repeated on
   * {@link com.priraro.core.api.ServicesReadable#reparse(com.priraro.core.api.ReparseSuggestions)} (as part of the service)
   * and from then on. Hence this allows to, for instance, implement management helpers that scan and modify other
   * services such as service agents. It can make sense to not make a service dynamic, if:
   * <ul>
   * <li>the service is statically injected into static fields by the consumers and re-injection on context service
   * basis is only undesirable overhead.</li>
   * <li>the service creates its dependencies directly or indirectly internally and it was desired to control their
   * lifecycle functions</li>
   * </ul>
   * </ul>
   *
   * @return {@code true} if the service is dynamic, {@code false} if the service is static. A static service is fully
   * injected (see
   * method {@link com.priraro.core.api.Injector#inject(Object, com.priraro.context.api.ContextService)}) once, at the time
   * it gets built.
   */
  @Override
  boolean isDynamic();

  /**
   * Provides the service ranking. The higher the number, the more likely it is that the service is used. Users may
   * decide on whether to interpret this value or not.
   * @see com.priraro.core.api.ServiceReference#getServiceRanking()
   */
  int getServiceRanking();

  /**
   * Returns the currently-tracked runlevel associated with the registered service, or 0 if a runlevel is not available
   * or not-yet-computed.
   */
  int getRunLevel();

  /**
   * This method will not throw an exception even if the service is in a failed state. It will return null in that case.
   */
  T softGet();

  /**
   * @return returns true if the service is in a failed state
   */
  boolean isFailedState();

  /**
   * @return returns the failed cause when the service is in a failed state or null if the service is not in a failed
   * state.
   */
  Throwable getFailedCause();
}
