package com.priraro.common.api;

import javax.inject.Provider;

/**
 * Provider of a value that also reports a Class for what it supplies.
 */
public interface Reference<T> extends Provider<T>
{
    Class<?> getType();
}
