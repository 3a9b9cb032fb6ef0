/*
 * Covers the global service registry's life cycle and lookups: one start at a time, stopping and
 * waking a waiter, and lookup by contract, rank, name and class name. It also covers injection,
 * lifecycle callbacks and events in order, and the logging of destroy errors. Further tests cover
 * required and expected services, discovery of unregistered services, interceptor and validator
 * chains, a tool-mode registry, dynamic services and destroy order by run level. Most tests
 * register services on the not-yet-started registry through start, then start the global instance.
 * The @After hook clears the shared call log and stops any instance still held in key.
 */
package com.priraro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priraro.common.api.Reference;
import com.priraro.core.api.Event;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PostStarted;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.RequiredService;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesListener;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.core.api.Shutdown;
import com.priraro.core.api.Startup;
import com.priraro.config.common.Environment;
import com.priraro.core.api.ServicesLockable;
import com.priraro.core.spi.impl.PicoServicesFactory;
import com.priraro.inject.Contract;
import com.priraro.spi.InterceptorInvocationContext;
import com.priraro.spi.InvocationContext;
import com.priraro.spi.PlatformProvider;
import com.priraro.spi.impl.AbstractServiceInterceptor;
import com.priraro.spi.impl.AbstractServiceValidator;
import com.priraro.inject.RunLevel;
import com.priraro.inject.ServiceRank;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.junit.After;
import org.junit.Test;

public class NanoServicesTest {

  /**
   * Shared, synchronized log of callback and event names that tests compare as a whole string;
   * cleared after every test.
   */
  static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

  @Contract
  public interface Greeter {
    String greet(String who);
  }

  @Singleton
  @ServiceRank(1)
  public static class PlainGreeter implements Greeter {
    public String greet(String who) {
      return "hello " + who;
    }
  }

  /**
   * Rank 9 beats PlainGreeter's rank 1, so lookupFirst and unqualified injection both pick this
   * greeter.
   */
  @Singleton
  @ServiceRank(9)
  public static class TopGreeter implements Greeter {
    public String greet(String who) {
      return "hi " + who;
    }
  }

  /**
   * Reached only by its name: the unnamed Greeter lookup and the injected list both count two
   * services, leaving this one out.
   */
  @Singleton
  @Named("loud")
  public static class LoudGreeter implements Greeter {
    public String greet(String who) {
      return "HELLO " + who;
    }
  }

  /**
   * Uses every injection style at once: a constructor parameter, a Provider, a list of references
   * and a named field.
   */
  public static class Client {
    final Greeter byConstructor;
    @Inject Provider<Greeter> provider;
    @Inject List<Reference<Greeter>> all;
    @Inject @Named("loud") Greeter loud;

    @Inject
    public Client(Greeter greeter) {
      this.byConstructor = greeter;
    }
  }

  public static class Target {
    @Inject Greeter greeter;
  }

  /**
   * Records each hook's name so that tests can check the order of construction, start, shutdown
   * and destroy.
   */
  @Singleton
  public static class Lifecycle implements Startup, PostStarted, Shutdown, PreDestroy {
    public void postConstruct() {
      calls.add("postConstruct");
    }
    public void postStarted() {
      calls.add("postStarted");
    }
    public void preShutdown(Type type) {
      calls.add("shutdown " + type);
    }
    public void preDestroy() {
      calls.add("preDestroy");
    }
  }

  /**
   * Both destroy-time hooks throw, and the test expects a log entry for each, so one failure does
   * not skip the other.
   */
  @Singleton
  public static class BadCloser implements Closeable, PreDestroy {
    public void preDestroy() {
      throw new IllegalStateException("destroy-boom");
    }
    public void close() throws IOException {
      throw new IOException("close-boom");
    }
    public String toString() {
      return "BadCloser";
    }
  }

  /**
   * Logs events without a reference by name alone, and events for Lifecycle as the event plus
   * Lifecycle; events for other services are ignored.
   */
  @Singleton
  public static class Listener implements ServicesListener {
    public void onEvent(Event event, Reference<?> ref, Services services) {
      if (null == ref) {
        calls.add(event.name());
      } else if (Lifecycle.class == ref.getType()) {
        calls.add(event + " Lifecycle");
      }
    }
  }

  /**
   * A required service that nothing uses, which must make the start fail.
   */
  @Singleton
  public static class Unused implements RequiredService {
  }

  @Contract
  public interface Discovered {
  }

  /**
   * No test registers this class, yet a Discovered lookup returns it, so it is found through
   * service listing files.
   */
  public static class ListedOnly implements Discovered {
  }

  /**
   * Also never registered by a test, yet it is found among the PlatformProvider services.
   */
  @Singleton
  public static class Wired implements PlatformProvider {
    public String getVersion() {
      return PlatformProvider.MAGNET_VERSION_2_3_0;
    }
  }

  /**
   * Upper-cases whatever super.intercept returns, for example hello m from PlainGreeter becomes
   * HELLO M.
   */
  @Singleton
  public static class Shout extends AbstractServiceInterceptor<Greeter> {
    public String getVersion() {
      return PlatformProvider.MAGNET_VERSION_2_3_0;
    }
    protected Greeter getDelegate(InterceptorInvocationContext<Greeter> ctx) {
      return null;
    }
    public Object intercept(InterceptorInvocationContext<Greeter> ctx) throws Throwable {
      return ((String) super.intercept(ctx)).toUpperCase();
    }
  }

  /**
   * Throws for an empty first argument, so greet("") fails with blank.
   */
  @Singleton
  public static class NoBlanks extends AbstractServiceValidator<Greeter> {
    public String getVersion() {
      return PlatformProvider.MAGNET_VERSION_2_3_0;
    }
    protected Greeter getDelegate(InvocationContext<Greeter> ctx) {
      if (((String) ctx.getParameters()[0]).isEmpty()) {
        throw new IllegalArgumentException("blank");
      }
      return null;
    }
  }

  /**
   * Run level 17 against Low's 3: stopping destroys Low first, so the log reads low then high.
   */
  @Singleton
  @RunLevel(17)
  public static class High implements PreDestroy {
    public void preDestroy() {
      calls.add("high");
    }
  }

  @Singleton
  @RunLevel(3)
  public static class Low implements PreDestroy {
    public void preDestroy() {
      calls.add("low");
    }
  }

  /**
   * Returns fixed without calling super.intercept, so the greeter is never reached; when Shout
   * wraps it, the caller gets FIXED.
   */
  @Singleton
  public static class Fixed extends AbstractServiceInterceptor<Greeter> {
    public String getVersion() {
      return PlatformProvider.MAGNET_VERSION_2_3_0;
    }
    protected Greeter getDelegate(InterceptorInvocationContext<Greeter> ctx) {
      return null;
    }
    public Object intercept(InterceptorInvocationContext<Greeter> ctx) {
      return "fixed";
    }
  }

  /**
   * Key of the instance this test started, or null once the test has stopped it, so stop() does
   * not stop it a second time.
   */
  private Object key;

  @After
  public void stop() {
    calls.clear();
    if (null != key) {
      NanoServices.stopGlobalInstance(key);
    }
  }

  /**
   * Registers the given classes or instances on the global registry before it starts, then starts
   * it and keeps the key for stop(). Returns the registry of the started instance.
   */
  private ServicesWriteable start(Object... services) {
    ServicesWriteable registry = NanoServices.getGlobalInstance().getServices();
    for (Object service : services) {
      registry.register(service);
    }
    key = NanoServices.startGlobalInstance();
    return NanoServices.getGlobalInstance().getServices();
  }

  @Test
  public void startsOnceStopsAndWakesTheWaiter() throws Exception {
    start();
    assertNotNull(key);
    try {
      NanoServices.startGlobalInstance();
      fail("a second start must be refused");
    } catch (IllegalStateException expected) {
      assertEquals(NanoServices.SYSTEM_ALREADY_CONFIGURED, expected.getMessage());
    }
    final Object started = key;
    final Thread waiter = Thread.currentThread();
    // Spins until the test thread is blocked in WAITING, so the stop happens while
    // waitForGlobalInstanceStop is waiting and must wake it.
    Thread stopper = new Thread() {
      public void run() {
        while (Thread.State.WAITING != waiter.getState()) {
          Thread.yield();
        }
        NanoServices.stopGlobalInstance(started);
      }
    };
    stopper.start();
    NanoServices.waitForGlobalInstanceStop(started);
    stopper.join();
    // The other thread already stopped the instance, so clearing key keeps stop() from stopping it
    // again.
    key = null;
    assertTrue(!NanoServices.isGlobalInstance());
  }

  @Test
  public void looksUpByContractRankNameAndClassName() {
    Services services = start(PlainGreeter.class, TopGreeter.class, LoudGreeter.class);
    assertEquals(2, services.lookup(Greeter.class).size());
    assertEquals("hi a", services.lookupFirst(Greeter.class).greet("a"));
    assertEquals("HELLO b", services.lookup(Greeter.class, "loud").greet("b"));
    // Lookup by class name is untyped, hence the cast to Greeter.
    assertEquals("hello c", ((Greeter) services.lookup(PlainGreeter.class.getName(), null)).greet("c"));
    // With false, a name that matches no service yields null; the expected-contract test shows
    // true makes a miss throw.
    assertNull(services.lookup(Greeter.class, "quiet", false));
  }

  @Test
  public void injectsFieldsConstructorsProvidersAndNames() {
    // Mixes a class with instances to show that both kinds of registration are injectable.
    ServicesWriteable services = start(PlainGreeter.class, new TopGreeter(), new LoudGreeter());
    Client client = services.createAndInitialize(Client.class);
    // The constructor parameter and the Provider both resolve to the top-ranked TopGreeter.
    assertEquals("hi x", client.byConstructor.greet("x"));
    assertEquals("hi x", client.provider.get().greet("x"));
    assertEquals(2, client.all.size());
    assertEquals("HELLO y", client.loud.greet("y"));

    // inject fills the fields of an object the test created itself.
    Target target = services.getInjector().inject(new Target());
    assertEquals("hi z", target.greeter.greet("z"));

    // create builds without initializing, so no callback has run yet. initialize then runs
    // postConstruct and postStarted, and destroy runs preDestroy.
    Lifecycle created = services.create(Lifecycle.class);
    assertTrue(calls.isEmpty());
    services.initialize(created);
    services.destroy(created);
    assertEquals("[postConstruct, postStarted, preDestroy]", calls.toString());
  }

  @Test
  public void runsLifecycleCallbacksAndEventsInOrder() {
    ServicesWriteable registry = NanoServices.getGlobalInstance().getServices();
    registry.register(Lifecycle.class);
    registry.register(Listener.class);
    // The third argument runs before the STARTING event. The fourth runs after STARTING but before
    // any service is activated, as the expected log shows.
    key = NanoServices.startGlobalInstance(null, null, new Runnable() {
      public void run() {
        calls.add("init");
      }
    }, new Runnable() {
      public void run() {
        calls.add("beforeStartup");
      }
    });
    NanoServices.stopGlobalInstance(key);
    key = null;
    // Lifecycle is activated during startup, between beforeStartup and postStarted, and at stop
    // shutdown NORMAL comes before preDestroy.
    assertEquals("[init, STARTING, beforeStartup, ACTIVATING Lifecycle, postConstruct, ACTIVATED Lifecycle, postStarted, STARTED,"
        + " STOPPING, shutdown NORMAL, preDestroy, STOPPED]", calls.toString());
  }

  @Test
  public void aFailedPreDestroyOrCloseLogsTheServiceThenTheError() {
    final List<String> logged = new ArrayList<String>();
    Handler handler = new Handler() {
      @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
      @Override public void flush() { }
      @Override public void close() { }
    };
    // The lookup creates the singleton, so stopping has an instance whose hooks throw.
    start(BadCloser.class).lookupFirst(BadCloser.class);
    // The handler is attached to the root logger after the start, so it collects only messages
    // logged during the stop.
    Logger.getLogger("").addHandler(handler);
    try {
      NanoServices.stopGlobalInstance(key);
      key = null;
    } finally {
      Logger.getLogger("").removeHandler(handler);
    }
    assertTrue(logged.toString(), logged.contains("Problem PreDestroying service BadCloser - error java.lang.IllegalStateException: destroy-boom"));
    assertTrue(logged.toString(), logged.contains("Problem Closing service BadCloser - error java.io.IOException: close-boom"));
  }

  @Test
  public void failsTheStartWithTheOriginalErrorWhenARequiredServiceIsUnused() {
    try {
      start(Unused.class);
      fail("an unused required service must fail the start");
    } catch (RuntimeException expected) {
      // The message of the original error reaches the caller.
      assertTrue(expected.getMessage(), expected.getMessage().contains("is expected to be in use as a required service"));
    }
    // The failed start leaves no global instance, so a plain start afterwards succeeds.
    assertTrue(!NanoServices.isGlobalInstance());
    start();
  }

  @Test
  public void refusesAnUnknownContractThatIsExpected() {
    Services services = start();
    try {
      // true marks the contract as expected, turning a missing service into an exception.
      services.lookupFirst(Runnable.class, true);
      fail("an expected but unknown contract must be refused");
    } catch (RuntimeException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("was expected to be found"));
    }
  }

  @Test
  public void findsServicesListedInServiceFilesAndWiresPlatformProviders() {
    Services services = start();
    assertEquals(ListedOnly.class, services.lookupFirst(Discovered.class).getClass());
    assertEquals(Wired.class, services.lookup(Wired.class).get(0).getType());
  }

  @Test
  public void appliesTheServiceMeshOfAnApi() {
    Services services = start(PlainGreeter.class, new Shout(), new NoBlanks());
    Greeter greeter = services.lookupFirst(Greeter.class);
    assertEquals("HELLO M", greeter.greet("m"));
    try {
      greeter.greet("");
      fail("the validator must refuse a blank name");
    } catch (IllegalArgumentException expected) {
      assertEquals("blank", expected.getMessage());
    }
  }

  @Test
  public void registersAndLooksUpInAStandaloneToolRegistry() {
    try {
      ServicesLockable tool = PicoServicesFactory.getGlobalServices(Environment.TAG_TOOL_MODE);
      // Tool mode gives a standalone registry that works without starting the global instance. The
      // environment is reset afterwards so later tests see the normal mode.
      tool.register(PlainGreeter.class);
      assertEquals("hello t", tool.lookupFirst(Greeter.class).greet("t"));
    } finally {
      Environment.getInstance().reset();
    }
  }

  @Test
  public void releasesADynamicService() {
    Services services = start();
    // Registered after the start; once released, the non-expecting lookup gives a reference whose
    // get is null.
    Reference<?> ref = NanoServices.getGlobalInstance().getServices().registerDynamic(new PlainGreeter());
    assertEquals("hello d", services.lookupFirst(Greeter.class).greet("d"));
    NanoServices.getGlobalInstance().getServices().getRegisteredService(ref).release();
    assertNull(services.lookupFirst(Greeter.class, false).get());
  }

  @Test
  public void destroysLowerRunLevelsFirst() {
    // Both are looked up so that both exist at stop time and have preDestroy called.
    start(High.class, Low.class).lookupFirst(High.class);
    NanoServices.getGlobalInstance().getServices().lookupFirst(Low.class);
    NanoServices.stopGlobalInstance(key);
    key = null;
    assertEquals("[low, high]", calls.toString());
  }

  @Test
  public void anInnerInterceptorMayAnswerWithoutProceeding() {
    Services services = start(PlainGreeter.class, new Shout(), new Fixed());
    assertEquals("FIXED", services.lookupFirst(Greeter.class).greet("m"));
  }

  @Test
  public void stoppingAResumedHandleKeepsTheServicesRunning() {
    ManagedServices owner = ManagedServices.start();
    // Stopping a resumed handle leaves the services running; only the handle returned by start
    // ends them.
    ManagedServices.resume().stop();
    assertTrue(NanoServices.isGlobalInstance());
    owner.stop();
    assertTrue(!NanoServices.isGlobalInstance());
  }

  @Test
  public void acceptsAVmVersionOfOnlyAMajorNumber() {
    // A version string of just a major number, such as 21, must be accepted.
    assertTrue(new JdkValidation("21").isValid());
  }
}
