/*
 * Empty marker contract that system-level provider interfaces extend.
 */
package com.priraro.config.spi;

import com.priraro.inject.Contract;

@Contract
public interface SystemProvider {}
