/*
 * Severity levels for message methods, each mapped to the same-named JUL level.
 */
package com.priraro.i18n;

public enum Level {
    SEVERE,
    WARNING,
    INFO,
    CONFIG,
    FINE,
    FINER,
    FINEST,
}
