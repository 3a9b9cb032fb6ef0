/*
 * Checks that session attributes set in one context are found by a later context with the same id,
 * together with its user. A context with another id does not see them, and they are gone once that
 * session's context is closed. It also confirms that SimpleSessionManagement is among the platform
 * providers of the started services.
 */
package com.priraro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priraro.api.MagnetUri;
import com.priraro.common.api.Reference;
import com.priraro.context.api.Context;
import com.priraro.context.api.Context.Type;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.Services;
import com.priraro.spi.PlatformProvider;

import org.junit.Test;

public class SimpleSessionManagementTest {

  @Test
  public void sessionAttributesAreKeptForTheNextContextOfTheSameIdUntilItIsClosed() {
    Object key = NanoServices.startGlobalInstance();
    try {
      Services services = NanoServices.getGlobalInstance().getServices();
      boolean wired = false;
      // Scans every PlatformProvider reference, since the session manager is only reachable as one
      // of them.
      for (Reference<PlatformProvider> ref : services.lookup(PlatformProvider.class)) {
        wired |= SimpleSessionManagement.class == ref.getType();
      }
      assertTrue(wired);
      ContextService cs = services.lookupFirst(ContextService.class);
      MagnetUri bob = MagnetUri.create("magnet:/svc/users:dom:bob");

      cs.runInContext(cs.createBuilder().id("s1").user(bob).build(),
          () -> cs.getCurrentContext().setAttribute(Type.SESSION, "a", "1"));
      // A different id gets its own session, so a is not visible here.
      cs.runInContext(cs.createBuilder().id("other").build(),
          () -> assertNull(cs.getCurrentContext().getFirstAttribute(Type.SESSION, "a")));
      // No user is given this time, yet bob comes back, so the session keeps the user as well.
      cs.runInContext(cs.createBuilder().id("s1").build(), () -> {
        Context c = cs.getCurrentContext();
        assertEquals("1", c.getFirstAttribute(Type.SESSION, "a"));
        assertEquals(bob, c.getUserUri());
        // Closing ends the session, so the next context with id s1 starts without a.
        c.close();
      });
      cs.runInContext(cs.createBuilder().id("s1").build(),
          () -> assertNull(cs.getCurrentContext().getFirstAttribute(Type.SESSION, "a")));
    } finally {
      NanoServices.stopGlobalInstance(key);
    }
  }
}
