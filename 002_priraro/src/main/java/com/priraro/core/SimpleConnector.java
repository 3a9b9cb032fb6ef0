/*
 * Wraps the single service object taken from a reference as a service connector. On the first
 * target request it injects the object and runs its own postConstruct, and it passes the
 * postStarted, preDestroy and close callbacks on to the object when it implements the matching
 * interface.
 */
package com.priraro.core;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PostStarted;
import com.priraro.core.api.PreDestroy;
import com.priraro.spi.InvocationContext;
import com.priraro.spi.ServiceConnector;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

class SimpleConnector extends SimpleReference
    implements ServiceConnector, PostConstruct, PostStarted, PreDestroy, Closeable {

  private Injector injector;
  /**
   * Set at the start of postConstruct so the setup runs at most once; ready is set only after
   * injection and the object's postConstruct have finished.
   */
  private boolean injected;
  private volatile boolean ready;

  SimpleConnector(Reference<?> targetRef, Injector injector) {
    super(targetRef.get());
    this.injector = injector;
  }

  @Override
  public String getVersion() {
    return "1.0.0-SNAPSHOT";
  }

  @Override
  public Set<Class<?>> getSupportedTargets() {
    return null;
  }

  @Override
  public Object getTarget(InvocationContext apiMethodMetaData) {
    // Lock-free fast path once ready is set; callers that arrive earlier enter the synchronized
    // postConstruct, which the injected flag makes run its body only once.
    if (!ready) {
      postConstruct();
    }
    return get();
  }

  @Override
  public synchronized void postConstruct() {
    if (!injected) {
      injected = true;
      Object t = get();
      injector.inject(t);

      if (t instanceof PostConstruct) {
        ((PostConstruct) t).postConstruct();
      }
      ready = true;
    }
  }

  @Override
  public void preDestroy() {
    Object t = get();
    if (t instanceof PreDestroy) {
      ((PreDestroy) t).preDestroy();
    }
  }

  @Override
  public void close() throws IOException {
    Object t = get();
    if (t instanceof Closeable) {
      ((Closeable) t).close();
    }
  }

  @Override
  public void postStarted() {
    Object t = get();
    if (t instanceof PostStarted) {
      ((PostStarted) t).postStarted();
    }
  }
}
