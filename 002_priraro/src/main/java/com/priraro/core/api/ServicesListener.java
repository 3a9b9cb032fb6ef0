package com.priraro.core.api;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

/**
 * This listener is used to get notifications of
 * {@link Services} state change events.
 */
@Contract
public interface ServicesListener {

    /**
     * This is the callback method used to indicate that a {@link Services}
     * state change has occurred, causing an {@link Event} to be raised.
     *
     * @param event The {@link Event} that has occurred.
     * @param ref The reference involved in the event, or null if there is no object involved
     * @param services The services that raised the event
     */
    public void onEvent(Event event, Reference<?> ref, final Services services);

}
