package com.priraro.core.inject;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.core.api.Services;
import com.priraro.inject.ContextualDependencyExt;
import com.priraro.inject.spi.ContextualInjector;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

/**
 * Base injector bound to a single service instance; lookups are resolved
 * against the given {@link Services}.
 * 
 * @see SimpleInjector
 */
public abstract class AbstractContextualInjector implements ContextualInjector {
  /**
   * Scratch holder that every lookup on this injector fills and then clears; all lookups through
   * this instance share this one holder.
   */
  private final SimpleReferenceWriteable<?> tmp = new SimpleReferenceWriteable();

  /** Services used to look up references */
  protected final Services services;

  /** The object this injector was generated for */
  protected final Object service;

  protected AbstractContextualInjector(Services services, Object service) {
    this.services = services;
    this.service = service;
  }

  @Override
  public <T> T inject(T target) {
    // Only the service this injector was built for may be passed here; this is checked only when
    // assertions are enabled.
    assert service == target;
    return inject(null, target);
  }

  @Override
  public <T> T inject(Reference<?> registrationRef,
      SimpleReferenceWriteable<T> instanceRef, Class<T> target) {
    // Injects only the bound service; instanceRef and target are ignored, and an injector built
    // without a service cannot serve this call.
    if (null == service)
      throw new IllegalStateException(toString());
    return (T) inject(registrationRef, service);
  }

  @Override
  public MVMap<Object, ContextualDependencyExt> getConstructorMap()
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public MVMap<Object, ContextualDependencyExt> getInjectionPointMap()
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  protected <T> T get(Reference<T> ref) {
    return null == ref ? null : ref.get();
  }

  /**
   * Lookup the services for the needed service and fill in the reference or
   * throw an exception if it it is not found
   * 
   * @param targetDesc describes the target of the lookup
   * @param contractNeeded to fullfill this request
   * @param genericContractNeeded null or Type
   * @param qualifiers @Qualifier or its Named value
   * @param name the required name to match
   * @param namePref the preferred name to match if name is not matched
   * @param isOptional if true, then swallow any problem due to non-existent
   *          instance
   * @param isRef if true, then we are looking up a {@link Reference}
   */
  protected <T> T lookup(String targetDesc, Type contractNeeded,
      Type genericContractNeeded, Set<String> qualifiers, String name,
      List<String> namePref, boolean isOptional, Boolean isRef) {
    // Cleared first so a value left by an earlier lookup is never returned if injectFrom sets
    // nothing.
    tmp.set(null);
    InjectionPoint ip = InjectionPoint.create(tmp, null,
        targetDesc, contractNeeded, genericContractNeeded, qualifiers, name,
        namePref, isOptional, isRef);
    try {
      // Thrown inside the try, so a missing injection point reaches the caller wrapped as
      // PlatformRuntimeException like any other failure.
      if (null == ip)
        throw new IllegalStateException(String.valueOf(targetDesc));
      ip.injectFrom(services, null, null);
      return (T) tmp.get();

    } catch (Exception e) {
      throw new PlatformRuntimeException("failed to inject: "
          + targetDesc, e);

    } finally {
      // Cleared again so the holder does not keep the looked-up object reachable after it is
      // returned.
      tmp.set(null);
    }
  }

  /** @see #lookup(String, Type, Type, Set, String, List, boolean, Boolean) */
  protected <T> T lookup(String targetDesc, Type contractNeeded,
      boolean isOptional) {
    return lookup(targetDesc, contractNeeded, null, null, null, null,
        isOptional, false);
  }

  /** @see #lookup(String, Type, Type, Set, String, List, boolean, Boolean) */
  protected <T> Reference<T> lookupRef(String targetDesc, Type contractNeeded,
      boolean isOptional) {
    return lookup(targetDesc, contractNeeded, null, null, null, null,
        isOptional, true);
  }

  /** @see #lookup(String, Type, Type, Set, String, List, boolean, Boolean) */
  protected <T> List<T> lookupList(String targetDesc, Type contractNeeded,
      boolean isOptional) {
    return lookup(targetDesc, contractNeeded, null, null, null, null,
        isOptional, false);
  }

  protected List lookupRefList(String targetDesc,
      Type genericContractNeeded, boolean isOptional) {
    // The contract is always List here; genericContractNeeded carries the element type, e.g.
    // List<Foo>.
    return lookup(targetDesc, List.class, genericContractNeeded, null, null, null,
        isOptional, false);
  }
}
