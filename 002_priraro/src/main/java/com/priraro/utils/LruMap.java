package com.priraro.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An access-ordered map that evicts its least recently used entry once it holds more
 * than its maximum size. Null values are allowed.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

  private static final long serialVersionUID = 1L;

  private final int maxSize;

  public LruMap(int maxSize) {
    // true selects access order, so get moves an entry to the newest end.
    super(16, 0.75f, true);
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // Checked after each insert: with maxSize 2, a third key evicts the least recently used.
    return size() > maxSize;
  }
}
