/*
 * Single typed lookup; MVMap.putIfAbsent reads default values from another map through it.
 */
package com.priraro.common;

public interface SimpleMap<K, V>
{
    V getTyped(K key);
}
