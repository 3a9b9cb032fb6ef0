package com.priraro.config.spi;

/**
 * Provides support for implementations to be marker for a {@link Provider}.
 * These provider implementations can be registered, and accepted by supporting
 * implementations of providers.
 *
 */
public interface OmniServiceProvider {
    
}
