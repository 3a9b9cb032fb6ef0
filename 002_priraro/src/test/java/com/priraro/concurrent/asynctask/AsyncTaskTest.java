/*
 * Runs AsyncTask on a fresh global service instance and checks the callback order and that the
 * work runs off the test thread. It also checks that a task executes only once and that cancelling
 * skips the result.
 */
package com.priraro.concurrent.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.priraro.core.NanoServices;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AsyncTaskTest {

  /**
   * Returned by startGlobalInstance and needed to stop it, so each test gets a fresh instance.
   */
  private Object key;

  @Before
  public void start() {
    key = NanoServices.startGlobalInstance();
  }

  @After
  public void stop() {
    NanoServices.stopGlobalInstance(key);
  }

  /** Records its calls; its work waits for {@code go} and then adds up its params. */
  static class Sum extends AsyncTask<Integer, Integer, Integer> {
    /**
     * A thread-safe list, since callbacks arrive from threads other than the test's.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Holds doInBackground until the test counts it down, so the test decides when the work ends
     * or can cancel it while it waits.
     */
    final CountDownLatch go = new CountDownLatch(1);
    /**
     * Counted down by onPostExecute or onCancelled, so a test can wait for the final callback.
     */
    final CountDownLatch finished = new CountDownLatch(1);
    volatile Thread worker;

    @Override
    public void onPreExecute() {
      calls.add("pre");
    }

    @Override
    public Integer doInBackground(Integer... params) {
      worker = Thread.currentThread();
      // Published before waiting, so progress 2 is recorded ahead of the result.
      publishProgress(params[0]);
      try {
        go.await();
      } catch (InterruptedException e) {
        // Reached when cancel(true) interrupts the wait; the value is discarded because the future
        // is already cancelled.
        return -1;
      }
      return params[0] + params[1];
    }

    @Override
    public void onProgressUpdate(Integer... values) {
      calls.add("progress " + values[0]);
    }

    @Override
    public void onPostExecute(Integer result) {
      calls.add("post " + result);
      finished.countDown();
    }

    @Override
    public void onCancelled() {
      calls.add("cancelled");
      finished.countDown();
    }
  }

  @Test
  public void executeRunsTheWorkInTheBackgroundAndHandsOnProgressAndResult() throws Exception {
    Sum task = new Sum();
    // execute returns the task itself.
    assertEquals(task, task.execute(2, 3));
    task.go.countDown();
    assertEquals(Integer.valueOf(5), task.getResult().get(10, TimeUnit.SECONDS));
    assertTrue(task.finished.await(10, TimeUnit.SECONDS));
    // The work ran on a thread other than the test's.
    assertNotEquals(Thread.currentThread(), task.worker);
    assertEquals("[pre, progress 2, post 5]", task.calls.toString());
  }

  @Test
  public void executeRunsOnceAndACancelledTaskGetsNoResult() throws Exception {
    Sum task = new Sum();
    task.execute(1, 1);
    assertThrows(IllegalStateException.class, () -> task.execute(1, 1));
    // cancel succeeds because the work is still waiting on go.
    assertTrue(task.getResult().cancel(true));
    assertTrue(task.finished.await(10, TimeUnit.SECONDS));
    assertThrows(CancellationException.class, () -> task.getResult().get());
    assertTrue(task.calls.contains("cancelled"));
    assertTrue(!task.calls.contains("post 2"));
  }
}
