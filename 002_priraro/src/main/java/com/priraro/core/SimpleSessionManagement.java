/*
 * Keeps session state in memory so context-service sessions work with no other session service
 * present. After injection, postConstruct may register a BeforeAndAfter handler. That handler
 * activates the session whenever a context is built. After a context runs, it destroys the session
 * if the context is closed and passivates it otherwise. AbstractSessionManager handles sessions
 * through SimpleStore, a soft-reference map from session id to user, subject and attribute map.
 */
package com.priraro.core;

import com.priraro.api.MagnetUri;
import com.priraro.common.api.Reference;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextBuilder;
import com.priraro.context.api.ContextBuilderDecorator;
import com.priraro.context.api.ContextService;
import com.priraro.context.spi.AfterContextRunnable;
import com.priraro.context.spi.SessionManager;
import com.priraro.context.spi.common.AbstractSessionManager;
import com.priraro.context.spi.common.Store;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.core.api.Startup;
import com.priraro.inject.ServiceRank;
import com.priraro.utils.SoftHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.security.auth.Subject;

/**
 * This simplistic implementation of {@link SessionManager} allows the context service
 * session feature to work by itself without any other nano services.
 *
 *
 * All resources associated with a session are stored in memory using soft references.
 */
@Singleton
@ServiceRank(0) //make sure it's a low-ranked service
public class SimpleSessionManagement extends AbstractSessionManager implements Startup {

  @Inject
  private Reference<ContextService> csRef;
  @Inject
  private Reference<ServicesWriteable> servicesRef;

  /**
   * Counts postConstruct calls; the assertion expects exactly one, and the handler's toString
   * shows this number.
   */
  int pcCount;

  public SimpleSessionManagement() {
    super(new SimpleStore());
  }

  @Override
  public void postConstruct() {
    ++pcCount;
    assert 1 == pcCount;
    // registerDecorator casts csRef.get() to CoreContextService, so it runs only when the injected
    // context service has that type.
    boolean register = null != csRef && CoreContextService.class.isAssignableFrom(csRef.getType());
    if ( register ) {
      final ServicesWriteable services = servicesRef.get();
      Reference<SessionManager> sessManagerRef = services.lookup(SessionManager.class, null, false);
      // The handler is added only when no SessionManager is found or the lookup resolves to this
      // class itself, so a different SessionManager implementation is left alone.
      if ( null == sessManagerRef || getClass() == sessManagerRef.getType() ) registerDecorator(services);
    }
  }


  protected void registerDecorator(final ServicesWriteable services) {
    MicroLifecycle.LAZY.LOG.simpleSessionManagement();
    BeforeAndAfter handler = new BeforeAndAfter();
    // The handler goes both into the core context service and into the service registry; the
    // assertions check that registration returns the same handler object.
    CoreContextService.class.cast(csRef.get()).add(handler);
    Reference<?> ref = services.register(handler, null, null, null, null /* svcVersion */,false, null,true, false);
    assert null != ref;
    assert handler == ref.get();
  }

  protected class BeforeAndAfter
      implements ContextBuilderDecorator, AfterContextRunnable {

    @Override
    public String toString() {
      return getClass().getSimpleName() + "-" + pcCount;
    }

    @Override
    public void decorate(ContextBuilder cb) {
      activate(cb);
    }

    @Override
    public void runAfter(Context ctx) {
      if ( ctx.isClosed() ) {
        destroy(ctx.getId());
      }
      else {
        passivate(ctx);
      }
    }
  }


  private static class SimpleStore implements Store {

    /**
     * Created by init on the first get; until then remove does nothing.
     */
    private SoftHashMap<String, PackageTuple> cache;


    @Override
    public PackageTuple get(String sessionId) {
      if ( null == cache ) { init(); }
      PackageTuple result = cache.get(sessionId);
      return result;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void put(String sessionId, MagnetUri user, Subject subject, Map<String, Object> updated,
                    Collection<String> removed) {
      if ( sessionId == null ) {
        throw new NullPointerException();
      }
      // Calling get also creates the cache if needed, so the cache.put calls below never see null.
      PackageTuple tuple = get(sessionId);
      if ( tuple == null ) {
        // A new session stores the updated map as given; removed keys are ignored.
        cache.put(sessionId, new PackageTuple(user, subject, updated));
      }
      else {
        // Removals are applied after updates, so they win: existing {a=1}, updated {a=2,b=3},
        // removed [b] gives {a=2}. User and subject are always replaced.
        Map<String, Object> map = new HashMap<>(tuple.map);
        map.putAll(updated);
        for ( Object key : removed ) {
          map.remove(key);
        }
        cache.put(sessionId, new PackageTuple(user, subject, map));
      }
    }

    @Override
    public void remove(String sessionId) {
      if ( null != cache ) {
        if ( sessionId == null ) {
          throw new NullPointerException();
        }
        cache.remove(sessionId);
      }
    }


    private synchronized void init() {
      cache = new SoftHashMap<>();
    }

  }
}
