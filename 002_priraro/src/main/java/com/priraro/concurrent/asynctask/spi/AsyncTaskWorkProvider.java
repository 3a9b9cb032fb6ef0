/*
 * Contract that starts an AsyncTask's work with its parameters and reports whether it uses UI or
 * worker threads.
 */
package com.priraro.concurrent.asynctask.spi;

import com.priraro.concurrent.asynctask.AsyncTask;
import com.priraro.inject.Contract;

@Contract
public interface AsyncTaskWorkProvider {
  <I, P, V> AsyncTaskWork<P, V, V> execute(AsyncTask<I, P, V> asyncTask, I... params);
  boolean isUsingUiThread();
  boolean isUsingWorkerThread();
}
