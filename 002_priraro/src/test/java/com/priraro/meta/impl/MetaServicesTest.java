/*
 * Checks that the Environment supplies the default app and client meta services. The app id must
 * be the interface's default, and each client value must match what the running JVM reports
 * through its system properties and Runtime.
 */
package com.priraro.meta.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priraro.config.common.Environment;
import com.priraro.meta.AppMetaService;
import com.priraro.meta.ClientMetaService;

import org.junit.Test;

public class MetaServicesTest {

  @Test
  public void theEnvironmentGivesTheDefaultMetaServicesWithTheirValues() {
    AppMetaService app = Environment.getInstance().getSystemProvider(AppMetaService.class, true);
    assertTrue(app instanceof DefaultAppMetaService);
    assertEquals(AppMetaService.DEFAULT_APP_ID, app.getAppId());

    ClientMetaService client = Environment.getInstance().getSystemProvider(ClientMetaService.class, true);
    assertTrue(client instanceof DefaultClientMetaService);
    assertEquals("java", client.getVmName());
    assertEquals(System.getProperty("java.version"), client.getVmVersion());
    // An OS name containing spaces comes back with underscores in their place.
    assertEquals(System.getProperty("os.name").replace(' ', '_'), client.getOsName());
    // getOsInfo() is expected to return the architecture, not an OS version.
    assertEquals(System.getProperty("os.arch"), client.getOsInfo());
    assertEquals(Runtime.getRuntime().availableProcessors(), client.getAvailableProcessors());
  }
}
