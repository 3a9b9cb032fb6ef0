/*
 * Injects dependencies into objects by handing each one to an injector that the service creator
 * supplies for it, and builds objects by hand when no such injector exists. Instance injection
 * returns the delegate's result, or the original object when there is none. Class-based injection
 * first asks the advisor whether the class may be injected, then tries the service creator, and
 * otherwise calls the class's no-argument constructor and injects the new instance through the
 * instance path.
 */
package com.priraro.core.inject;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.config.common.Environment;
import com.priraro.config.spi.SystemProvider;
import com.priraro.core.api.Injector;
import com.priraro.core.api.Services;
import com.priraro.inject.ServiceRank;
import com.priraro.inject.spi.InjectorAdvisor;
import com.priraro.inject.spi.ServiceCreator;

import java.lang.reflect.Constructor;

@ServiceRank(3)
public class SimpleInjector implements Injector {

  protected final Services services;
  protected final ServiceCreator svcCreator;
  protected final InjectorAdvisor advisor;

  public SimpleInjector(Services services) {
    this(services, null, null);
  }
  /**
   * Either argument may be null, and each is then looked up from the Environment. The rest of the
   * class tolerates both fields still being null: without a creator nothing is delegated, and
   * without an advisor every class is accepted.
   */
  public SimpleInjector(Services services, ServiceCreator svcCreator,
    InjectorAdvisor advisor) {
    this.services = services;
    this.svcCreator = (null != svcCreator) ? svcCreator :
      fromEnv(ServiceCreator.class);
    this.advisor = (null != advisor)? advisor : fromEnv(InjectorAdvisor.class);
  }

  protected static <T extends SystemProvider> T fromEnv(Class<T> sysProviderClazz) {
    return Environment.getInstance().getSystemProvider(sysProviderClazz, false);
  }

  @Override
  public <T> T inject(final T target) {
    return inject(null, target);
  }

  /**
   * A null target short-circuits to null. For a non-null target the caller gets the delegate's
   * result, or the same target when there is no delegate or the delegate returns null.
   */
  @Override
  public <T> T inject(final Reference<?> regRef, final T target) {
    if( null == target ) {
      return null;
    }

    final T t = svcCreator(regRef, target);
    return (null == t) ? target : t;
  }

  /**
   * Any exception from the delegate, checked or unchecked, is wrapped in a
   * PlatformRuntimeException that names the target.
   */
  protected <T> T svcCreator(final Reference<?> regRef, final T target) {
    if( null != svcCreator ) {
      final Injector delegateInjector = svcCreator.getInjector(services, target);

      if( null != delegateInjector ) {
        try {
          final T result = delegateInjector.inject(regRef, target);

          if( null == result ) {
            return null;
          } else {
            return result;
          }
        } catch( Exception e ) {
          throw new PlatformRuntimeException("failed to inject: " + target, e);
        }
      }
    }

    return null;
  }

  /**
   * Unlike the instance overload, exceptions thrown by the delegate here propagate unwrapped.
   */
  protected <T> T svcCreator(final Reference<?> regRef,
    final SimpleReferenceWriteable<T> ref, final Class<T> targetClass) {
    if( null != svcCreator ) {
      final Injector delegateInjector = svcCreator.getInjector(services, targetClass);

      if( null != delegateInjector ) {
        final T result = delegateInjector.inject(regRef, ref, targetClass);

        if( null != result ) {
          return result;
        }
      }
    }

    return null;
  }

  /**
   * Returns null when targetClass is null or rejected by the advisor; otherwise it returns an
   * instance or throws.
   */
  @Override
  public <T> T inject(final Reference<?> regRef,
    final SimpleReferenceWriteable<T> ref, final Class<T> targetClass) {
    if( null != targetClass && accept(targetClass) ) {
      // we need to create object first

      final T t = svcCreator(regRef, ref, targetClass);
      if( null != t ) {
        return t;
      }

      // without an available service creator
      // obtain the no-arg constructor
      Constructor<?> defCtor = null;
      try {
        // A null parameter-type array selects the no-argument constructor. Any lookup failure
        // leaves defCtor null, which leads to the "no appropriate constructor" exception below.
        defCtor = targetClass.getDeclaredConstructor((Class<?>[]) null);
      } catch( Exception e ) {
        // IGNORE
      }
      if( null != defCtor ) {
        T target = null;

        try {
          // Lets private or package-private no-argument constructors be used.
          defCtor.setAccessible(true);
          target = (T) defCtor.newInstance((Object[]) null);
        } catch( Exception e ) {
          // Runtime exceptions are rethrown as they are. Checked ones, such as
          // InvocationTargetException, are wrapped with the class name.
          throw (RuntimeException.class.isInstance(e)) ?
            RuntimeException.class.cast(e) :
          new PlatformRuntimeException("new instance failed for: " + targetClass, e);
        }

        if( null != target ) {
          // The new instance is stored in ref before its own injection runs, so the reference
          // holds the object while injection proceeds, and still holds it if injection then fails.
          if( null != ref ) {
            ref.set(target);
          }

          try {
            // Injection of the fresh instance goes through the instance path, so the delegate's
            // non-null result replaces it.
            return inject(regRef, target);
          } catch( Exception e ) {
            throw (RuntimeException.class.isInstance(e)) ?
              RuntimeException.class.cast(e) :
            new PlatformRuntimeException("injection failed for: " + targetClass, e);
          }
        }
      }

      throw new PlatformRuntimeException("no appropriate constructor for: " +
        targetClass);
    }

    return null;
  }

  /**
   * A null advisor accepts every class.
   */
  protected boolean accept(final Class<?> clazz) {
    return (null == advisor || advisor.accept(clazz));
  }
}
