package com.priraro.spi;

import com.priraro.core.spi.ServiceProvider;
import com.priraro.inject.Contract;

/**
 * A listener provider is notified about service events. The events are part of the
 * to just inspect a call that was made rather than participate in the call itself.
 */
@Contract
public interface ServiceListener<T> extends ServiceProvider {

    /**
     * Notification that a service result event occurred. Exceptions should be displayed
     * if possible. The onResultEvent
     * @param information - the context under which the invocation was made.
     * @param result - the result of the operation. This result could possibly be from a logical connector.
     */
    void onResultEvent(  InvocationContext<T> information,
                         ProviderEvent result);

}
