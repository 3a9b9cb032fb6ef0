package com.priraro.concurrent.asynctask;

import com.priraro.common.api.Releaseable;
import com.priraro.concurrent.asynctask.spi.AsyncTaskWork;
import com.priraro.concurrent.asynctask.spi.AsyncTaskWorkProvider;
import com.priraro.core.NanoServices;

import java.util.concurrent.Future;

/**
 * Base for background work with pre, progress, post and cancel callbacks. The work is started by
 * the first AsyncTaskWorkProvider found, and an instance runs only once until release() clears it.
 */
public abstract class AsyncTask<I, P, V> implements Releaseable {

  protected AsyncTaskWork<P, V, V> worker;

  /**
   * Cancels the running work, interrupting it if it is running, and clears it.
   */
  @Override
  public synchronized void release() {
    if (null != worker) {
      worker.cancel(true);
      worker = null;
    }
  }

  abstract public V doInBackground(I... params);

  public void onPreExecute() {
  }

  public void onCancelled() {
  }

  /**
   * Forwards to the no-argument variant, so overriding either one is enough.
   */
  public void onCancelled(V result) {
    onCancelled();
  }

  public void onPostExecute(V result) {
  }

  public void onProgressUpdate(P... values) {
  }

  /**
   * Passes progress values to the running work, if any.
   *
   * @param values the values published to report Progress
   * @see #onProgressUpdate(Object[])
   */
  public synchronized void publishProgress(P... values) {
    // Progress published before execute() or after release() is dropped.
    if (null != worker)
      worker.publishProgress(values);
  }

  /**
   * @param params the data to process in the AsyncTask.
   * @return this task.
   */
  public synchronized AsyncTask<I, P, V> execute(I... params) {
    // worker stays set after a run, so a second call fails here; after release() execute may be
    // called again.
    if (null != worker)
        throw new IllegalStateException("execute() already called once");

    NanoServices services = NanoServices.getGlobalInstance();
    assert services.isReady();
    services.initialize(this);
    AsyncTaskWorkProvider provider = services.lookupFirst(AsyncTaskWorkProvider.class);
    worker = provider.execute(this, params);
    return this;
  }

    /**
     * Provide a future that can provide the result in a blocking way.
     * 
     * @return The future to pull the result from when it is available.
     */
    public Future<V> getResult() {
      // Null before execute() and after release().
      return worker;
    }
}
