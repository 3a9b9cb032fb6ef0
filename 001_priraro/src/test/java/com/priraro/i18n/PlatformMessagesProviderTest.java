/*
 * Checks that a service registered while the global instance starts gets a working proxy for a
 * PlatformMessages interface injected into its field.
 */
package com.priraro.i18n;

import static org.junit.Assert.assertEquals;

import com.priraro.core.NanoServices;

import javax.inject.Inject;

import org.junit.Test;

public class PlatformMessagesProviderTest {

  public interface ToolMessages extends PlatformMessages {
    @Severity(Level.FINE)
    @Message("merged {0} service files")
    String merged(int count);
  }

  public static class ToolService {
    @Inject
    ToolMessages log;
  }

  @Test
  public void aServiceOfTheCallerGetsAWorkingLogProxyInjected() {
    Object key = NanoServices.startGlobalInstance(null, null, new Runnable() {
      @Override
      public void run() {
        NanoServices.getGlobalInstance().register(ToolService.class);
      }
    }, null);
    try {
      ToolMessages log = NanoServices.getGlobalInstance().lookupFirst(ToolService.class).log;
      // The proxy formats the @Message pattern with the argument, 3 filling {0}, and its logger is
      // named after the interface.
      assertEquals("merged 3 service files", log.merged(3));
      assertEquals(ToolMessages.class.getCanonicalName(), ((LoggerAccess) log).getJULogger().getName());
    } finally {
      NanoServices.stopGlobalInstance(key);
    }
  }
}
