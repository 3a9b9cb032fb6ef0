package com.priraro.core.api;

import com.priraro.inject.Contract;

/**
 * This interface is used to mark a startup service that is post-constructed.
 *
 */

@Contract
public interface Startup extends PostConstruct {
}
