package com.priraro.core.inject;

import com.priraro.common.api.Activatable;
import com.priraro.common.api.Version;
import com.priraro.core.api.Services;
import com.priraro.inject.spi.ContextualInjector;
import com.priraro.inject.spi.ServiceCreator;
import com.priraro.sysprop.SysProp;

import javax.inject.Singleton;

/**
 * Delegates to a generated {@link ServiceCreator} for a service class, whose
 * name is the service class name followed by
 * {@link #TAG_MAGNET_SERVICE_CREATOR}, when enabled.
 * 
 * @see ServiceCreator
 */
@Singleton
@Version("2.2.0")
public class DefaultServiceCreatorImpl
    implements ServiceCreator, Activatable {
    
  /**
   * Appended to the binary class name: com.x.Foo becomes com.x.Foo$PlatformServiceCreator, the
   * binary name of a nested class named PlatformServiceCreator inside Foo.
   */
  public static final String TAG_MAGNET_SERVICE_CREATOR
      = "$PlatformServiceCreator";
  /**
   * Null until resolved; the first getDelegate call reads the system property, which defaults to
   * false.
   */
  private Boolean enabled; // cached result of whether generated creators are used

  public DefaultServiceCreatorImpl() {
  }

  public DefaultServiceCreatorImpl(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public <T> ContextualInjector getInjector(Services services, T service) {
    // The service must be non-null, since its class is read here.
    ServiceCreator svcCreator = getDelegate(service.getClass());
    return null == svcCreator ? null : svcCreator.getInjector(services, service);
  }

  @Override
  public <T> ContextualInjector getInjector(Services services,
      Class<T> serviceClazz) {
    ServiceCreator svcCreator = getDelegate(serviceClazz);
    return null == svcCreator ? null
        : svcCreator.getInjector(services, serviceClazz);
  }

  /**
   * Using the name convention for the generate service creator class, we
   * instantiate it provided it is loaded.
   */
  protected <T> ServiceCreator getDelegate(Class<T> serviceClazz) {
    // A value given to the constructor or to setActive takes precedence over the system property.
    if (null == enabled)
      enabled = SysProp.isSet("PlatformServiceCreator", false);

    if (!enabled)
      return null;

    // locate and instantiate the generated service creator
    String name = serviceClazz.getName() + TAG_MAGNET_SERVICE_CREATOR;
    // Any failure, including a missing class or one that is not a ServiceCreator, is treated as no
    // creator for this service.
    try {
      Class<ServiceCreator> serviceCreatorClazz
        = (Class<ServiceCreator>) Class.forName(name);
      // A new creator instance is made on every call; nothing is cached per class.
      ServiceCreator svcCreator = serviceCreatorClazz.newInstance();
      return svcCreator;

    } catch (Exception e) {
      // not for this service
      return null;
    }
  }

  @Override
  public boolean isActive() {
    // Reports false until the flag is resolved, even when the property would enable it.
    return null == enabled ? false : enabled;
  }

  @Override
  public void setActive(boolean active) {
    enabled = active;
  }

  @Override
  public void setActive() {
    enabled = true;
  }
}
