/*
 * Runs a runnable on the executor injected under the UI, main or default name, or directly on the
 * calling thread when no such executor was injected.
 */
package com.priraro.concurrent.asynctask.impl;

import com.priraro.concurrent.NamedExecutors;
import com.priraro.concurrent.RunOnUiThread;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.inject.ServiceRank;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@ServiceRank(4)
public class RunOnUiThreadImpl implements RunOnUiThread {
  @Inject
  @NamedAlias({NamedExecutors.UI,NamedExecutors.MAIN, NamedExecutors.DEFAULT})
  @Optional
  private Executor exec;

  @Override
  public void run(Runnable r) {
    if (null != exec) {
      exec.execute(r);
    } else {
      // With no injected executor, the runnable runs before this method returns.
      r.run();
    }
  }
}
