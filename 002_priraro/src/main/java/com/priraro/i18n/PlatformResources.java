package com.priraro.i18n;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static factory for resource interface proxies backed by a {@link ResourceInvoker}, cached per interface.
 */

public abstract class PlatformResources {

  /**
   * One proxy per interface, never evicted.
   */
  private static ConcurrentHashMap<Class<?>, Object> cache = new ConcurrentHashMap<Class<?>, Object>();

  /**
   * Obtain instance of the interface proxy implementing the provided interface by routing all invoke methods
   * to a {@link ResourceInvoker}.
   * @param type interface to be implemented by back resource
   * @return non-null instance of the requested known resource interface
   */
  public static <T> T get(Class<T> type) {
    Object proxy = cache.get(type);
    if (proxy == null) {
      proxy = Proxy.newProxyInstance(
        type.getClassLoader(),
        new Class<?>[] { type },
        new ResourceInvoker(type)
      );
      // If another thread stored a proxy first, that one is returned and this one is dropped, so
      // all callers share one instance.
      Object previous = cache.putIfAbsent(type, proxy);
      if (previous != null) {
        proxy = previous;
      }
    }
    return type.cast(proxy);
  }

}
