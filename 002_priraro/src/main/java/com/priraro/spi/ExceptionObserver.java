package com.priraro.spi;

import com.priraro.inject.Contract;

/**
 * Service providers implementing this interface are notified when a provider interceptor,
 * connector or listener raises an exception. Note that decorators and validators are
 * not provided this callback since they explicitly choose to allow the exception
 * to be thrown to the script.
 */
@Contract
public interface ExceptionObserver {

    /**
     * Allows the observer to examine an exception that occurred.
     * @param result - the raised exception.
     */
    void onException(Throwable result);
}
