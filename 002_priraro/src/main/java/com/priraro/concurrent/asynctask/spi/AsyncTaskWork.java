package com.priraro.concurrent.asynctask.spi;

import java.util.concurrent.Future;

/**
 * Running work of an AsyncTask; cancel and get come from Future.
 */
public interface AsyncTaskWork<P, V, V1> extends Future<V> {
  /**
   * Reports progress values of the running task.
   *
   * @param values the values published to report Progress
   */
  void publishProgress(P... values);


}
