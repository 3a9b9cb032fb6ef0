/*
 * Checks that the RunOnUiThread service runs a task on the executor registered under the UI name,
 * and on the calling thread when no such executor is registered. The helper starts the global
 * services, registering the executor from the init callback, then waits for the name of the thread
 * the task ran on. It always stops the services, so each call starts afresh.
 */
package com.priraro.concurrent.asynctask.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priraro.concurrent.NamedExecutors;
import com.priraro.concurrent.RunOnUiThread;
import com.priraro.core.NanoServices;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RunOnUiThreadImplTest {

  /**
   * Returns the name of the thread the task ran on. A null executor means none is registered, so
   * the service has no UI executor to use.
   */
  private static String threadThatRuns(final Executor executor) throws Exception {
    Object key = NanoServices.startGlobalInstance(null, null, () -> {
      if (null != executor) {
        NanoServices.getGlobalInstance().getServices().register(executor, NamedExecutors.UI, null,
            Collections.singleton(Executor.class.getName()), null, false, null, false, false);
      }
    }, null);
    try {
      RunOnUiThread ui = NanoServices.getGlobalInstance().getServices().lookupFirst(RunOnUiThread.class);
      assertTrue(ui instanceof RunOnUiThreadImpl);
      CompletableFuture<String> ran = new CompletableFuture<>();
      ui.run(() -> ran.complete(Thread.currentThread().getName()));
      // The bounded wait makes a task that never runs fail with a timeout instead of hanging the
      // test.
      return ran.get(10, TimeUnit.SECONDS);
    } finally {
      NanoServices.stopGlobalInstance(key);
    }
  }

  @Test
  public void runsOnTheExecutorNamedUiOrElseInline() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "the-ui-thread"));
    try {
      assertEquals("the-ui-thread", threadThatRuns(executor));
    } finally {
      executor.shutdown();
    }
    // With no executor registered, the task must run inline, so its thread name equals the test
    // thread's.
    assertEquals(Thread.currentThread().getName(), threadThatRuns(null));
  }
}
