/*
 * execute runs onPreExecute on the calling thread, wraps doInBackground in a Work, which is a
 * FutureTask, and starts one new thread on it; the same Work is returned as the task's handle.
 * Progress is posted to the UI thread only while the future is not done. FutureTask's done hook,
 * which fires on a normal end, a failure or a cancel, posts the single final callback there.
 */
package com.priraro.concurrent.asynctask.impl;

import com.priraro.concurrent.RunOnUiThread;
import com.priraro.concurrent.asynctask.AsyncTask;
import com.priraro.concurrent.asynctask.spi.AsyncTaskWork;
import com.priraro.concurrent.asynctask.spi.AsyncTaskWorkProvider;
import com.priraro.inject.ServiceRank;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs each task's {@link AsyncTask#doInBackground} on a worker thread of its own and hands
 * progress, result and cancellation to the task on the UI thread through {@link RunOnUiThread}.
 */
@Singleton
@ServiceRank(4)
public class AsyncTaskWorkProviderImpl implements AsyncTaskWorkProvider {
  @Inject
  private RunOnUiThread uiThread;

  @Override
  public <I, P, V> AsyncTaskWork<P, V, V> execute(final AsyncTask<I, P, V> asyncTask, final I... params) {
    // Runs before the thread starts, so it always precedes doInBackground.
    asyncTask.onPreExecute();
    Work<P, V> work = new Work<P, V>(asyncTask, new Callable<V>() {
      @Override
      public V call() {
        return asyncTask.doInBackground(params);
      }
    });
    // Each call gets a fresh thread named after the task class; no pool is used.
    new Thread(work, "AsyncTask-" + asyncTask.getClass().getSimpleName()).start();
    return work;
  }

  @Override
  public boolean isUsingUiThread() {
    return true;
  }

  @Override
  public boolean isUsingWorkerThread() {
    return true;
  }

  private class Work<P, V> extends FutureTask<V> implements AsyncTaskWork<P, V, V> {
    private final AsyncTask<?, P, V> asyncTask;

    Work(AsyncTask<?, P, V> asyncTask, Callable<V> background) {
      super(background);
      this.asyncTask = asyncTask;
    }

    @Override
    public void publishProgress(final P... values) {
      // Progress published after the work has finished or been cancelled is dropped.
      if (!isDone()) {
        uiThread.run(new Runnable() {
          @Override
          public void run() {
            asyncTask.onProgressUpdate(values);
          }
        });
      }
    }

    @Override
    protected void done() {
      uiThread.run(new Runnable() {
        @Override
        public void run() {
          // A cancelled task gets onCancelled with null instead of onPostExecute.
          if (isCancelled()) {
            asyncTask.onCancelled(null);
            return;
          }
          try {
            // get does not block here, since done runs only after the future has completed.
            asyncTask.onPostExecute(get());
          } catch (InterruptedException | ExecutionException e) {
            // doInBackground failed: the failure stays with the future (getResult().get())
          }
        }
      });
    }
  }
}
