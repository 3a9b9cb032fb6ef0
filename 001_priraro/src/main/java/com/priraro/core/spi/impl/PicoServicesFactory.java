/*
 * Creates PicoServices registries from a registration map and parent, and lazily holds one
 * process-wide registry. The global one is built by whichever ServicesControlTemplateFactory the
 * Environment supplies, with null map, parent and preferences, then cached in a static field under
 * the class lock.
 */
package com.priraro.core.spi.impl;

import com.priraro.common.MVMap;
import com.priraro.common.api.Version;
import com.priraro.config.common.Environment;
import com.priraro.core.PicoServices;
import com.priraro.core.Registration;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesLockable;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.core.spi.ServicesControlTemplateFactory;
import com.priraro.inject.ServiceRank;

import javax.inject.Singleton;

@Singleton
@ServiceRank(3)
@Version("2.2.0")
public class PicoServicesFactory implements ServicesControlTemplateFactory {

  /**
   * Set once by getGlobalServices and never cleared.
   */
  private static ServicesControlTemplate services;

  @Override
  public ServicesControlTemplate create(MVMap<String, Registration> map,
                                        Services parent, Preferences opts) {
    // The preferences argument is not passed on.
    final PicoServices services = new PicoServices(map, parent);
    return services;
  }

  public synchronized static ServicesLockable getGlobalServices() {
    if (null == services) {
      final ServicesControlTemplateFactory factory =
        Environment.getInstance().getSystemProvider(
          ServicesControlTemplateFactory.class, true);
      services = factory.create(null, null, null);
      assert null != services;
    }
    return services;
  }
}
