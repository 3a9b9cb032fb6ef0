/*
 * Contract for passing an Event and its involved reference onward.
 */
package com.priraro.core.api;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

@Contract
public interface ServicesEventPublisher {

    void notify(Event event, Reference<?> ref);

}
