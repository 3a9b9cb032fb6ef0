package com.priraro.i18n;

import com.priraro.inject.Contract;

/**
 * A base marker class for platform logging.
 */
@Contract
public interface PlatformMessages {
}
