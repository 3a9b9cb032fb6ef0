/*
 * Tests the core context service. A context built with an id, a user and attributes is current
 * only while callInContext or runInContext runs it. Nested runs restore the outer context even
 * when the inner call throws. Session attributes refuse values that are not serializable, such as
 * a plain Object, while transient ones accept them. A value added after a null under the same name
 * replaces the null. Each test starts fresh global services and stops them afterwards.
 */
package com.priraro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.priraro.api.MagnetUri;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.context.api.Context;
import com.priraro.context.api.Context.Type;
import com.priraro.context.api.ContextService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CoreContextServiceTest {

  private Object key;
  private ContextService cs;

  @Before
  public void start() {
    key = NanoServices.startGlobalInstance();
    cs = NanoServices.getGlobalInstance().getServices().lookupFirst(ContextService.class);
  }

  @After
  public void stop() {
    NanoServices.stopGlobalInstance(key);
  }

  @Test
  public void aBuiltContextIsCurrentInsideItsRunOnly() throws Exception {
    assertTrue(cs instanceof CoreContextService);
    MagnetUri bob = MagnetUri.create("magnet:/svc/users:dom:bob");
    Object local = new Object();
    final Context ctx = cs.createBuilder().id("c1").user(bob)
        .attribute(Type.SESSION, "s", "1").attribute(Type.TRANSIENT, "t", local).build();

    Context seen = cs.callInContext(ctx, () -> {
      Context c = cs.getCurrentContext();
      assertEquals("c1", c.getId());
      assertEquals(bob, c.getUserUri());
      assertEquals("1", c.getFirstAttribute(Type.SESSION, "s"));
      assertSame(local, c.getFirstAttribute(Type.TRANSIENT, "t"));
      // Attributes are kept per type: t exists only as TRANSIENT, so the SESSION lookup finds
      // nothing.
      assertNull(c.getFirstAttribute(Type.SESSION, "t"));
      return c;
    });
    // callInContext returns the callable's result, here the context seen inside, which must be the
    // built instance itself.
    assertSame(ctx, seen);
    // Once the run is over, no context is current.
    assertNull(cs.getCurrentContext());

    AtomicReference<Context> ran = new AtomicReference<>();
    cs.runInContext(ctx, () -> ran.set(cs.getCurrentContext()));
    assertSame(ctx, ran.get());
    assertNull(cs.getCurrentContext());
  }

  @Test
  public void aContextIsNoLongerCurrentAfterItsRunAndRefusesValuesThatAreNotSerializable() {
    // The builder accepts a session value that is not serializable, but that value is absent once
    // the context runs.
    final Context outer = cs.createBuilder().attribute(Type.SESSION, "lost", new Object()).build();
    cs.runInContext(outer, () -> {
      assertNull(outer.getFirstAttribute(Type.SESSION, "lost"));
      // Setting such a value directly on the session type throws, while the transient type accepts
      // it.
      assertThrows(PlatformRuntimeException.class, () -> outer.setAttribute(Type.SESSION, "x", new Object()));
      outer.setAttribute(Type.TRANSIENT, "x", new Object());

      Context inner = cs.createBuilder().build();
      // The inner callable's IllegalStateException reaches the caller as that type.
      assertThrows(IllegalStateException.class, () -> cs.callInContext(inner, () -> {
        assertSame(inner, cs.getCurrentContext());
        throw new IllegalStateException("failed");
      }));
      // Even after the inner call threw, the outer context is current again.
      assertSame(outer, cs.getCurrentContext());
    });
    assertNull(cs.getCurrentContext());
  }

  @Test
  public void runningInAnotherContextRestoresTheCallersContext() {
    final Context first = cs.createBuilder().build(), second = cs.createBuilder().build();
    cs.runInContext(first, () -> {
      cs.runInContext(second, () -> assertSame(second, cs.getCurrentContext()));
      assertSame(first, cs.getCurrentContext());
    });
  }

  @Test
  public void aValueAddedAfterANullTakesItsPlace() {
    // A null followed by v under the same name leaves only v, both in the builder and through
    // addAttribute on a built context, so the lists print as [v] and [w].
    Context ctx = cs.createBuilder().attribute(Type.TRANSIENT, "b", null).attribute(Type.TRANSIENT, "b", "v").build();
    ctx.addAttribute(Type.TRANSIENT, "c", null);
    ctx.addAttribute(Type.TRANSIENT, "c", "w");
    assertEquals("[v]", ctx.getAttributes(Type.TRANSIENT, "b").toString());
    assertEquals("[w]", ctx.getAttributes(Type.TRANSIENT, "c").toString());
  }
}
