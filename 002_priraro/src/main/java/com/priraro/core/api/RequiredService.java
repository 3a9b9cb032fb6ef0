package com.priraro.core.api;

import com.priraro.inject.Contract;

/**
 * This interface is used as a marker interface for required services.
 */
@Contract
public interface RequiredService {

}
