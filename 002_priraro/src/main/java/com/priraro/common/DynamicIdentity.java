/*
 * MVMap also caches values of this type under hash 0, which findValue searches after the hash-code
 * bucket misses.
 */
package com.priraro.common;

public interface DynamicIdentity
{
    boolean isDynamic();
}
