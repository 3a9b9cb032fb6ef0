package com.priraro.i18n;

import com.priraro.common.TimeCheck;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class provides static factory methods for resolving logging messages. Resolved messages
 * are logged through the JUL logger named by the {@link Logger} annotation or, if absent, by the
 * message interface canonical name. JUL {@link java.util.logging.LogRecord} fields are populated out of
 * annotations {@link Severity} (default: {@link Level#INFO}), {@link com.priraro.i18n.Code} (default: none),
 * {@link LimitInvocations} (default: unlimited) and {@link Thrown} marked {@link Throwable} arguments.
 * {@link Message} annotation defines the message pattern.
 *
 * Message methods returning {@code String} also return the formatted message.
 */
public abstract class PlatformLogMessages {

  /**
   * One proxy per interface, shared by all callers, so the invocation limits and the logger are
   * shared too. Entries are never removed.
   */
  private static ConcurrentHashMap<Class<?>, Object> cache = new ConcurrentHashMap<Class<?>, Object>();

  /**
   * Obtain instance of the interface proxy implementing the provided interface by routing all invoke methods
   * to a {@link MessageInvoker}.
   * @param type interface to be implemented by back resource
   * @return non-null instance of the requested known resource interface
   */
  public static <T> T get(Class<T> type) {
    long st = System.currentTimeMillis();
    try {
      Object proxy = cache.get(type);
      // Concurrent callers may each build a proxy and run a MessageInvoker constructor.
      // putIfAbsent keeps the first stored proxy, and every caller returns that one.
      if (proxy == null) {
        proxy = Proxy.newProxyInstance(
          type.getClassLoader(),
          new Class<?>[] { type, LoggerAccess.class },
          new MessageInvoker(type)
        );
        Object previous = cache.putIfAbsent(type, proxy);
        if (previous != null) {
          proxy = previous;
        }
      }
      return type.cast(proxy);
    }
    finally {
      TimeCheck.recordElapsed("logger", System.currentTimeMillis() - st);
    }
  }

}
