package com.priraro.concurrent;

import com.priraro.inject.Contract;

/**
 * Runs code on the UI thread.
 */
@Contract
public interface RunOnUiThread {
    /**
     * 
     * Queue the {@code Runnable} for execution on UI thread.
     * 
     * @param r the runnable to execute.
     */
    void run(Runnable r);
}
