/*
 * Checks that SoftHashMap's provider-backed get creates a value once per key and that entries
 * pushed out of its hard cache stay reachable. It also checks that LruMap evicts by least recent
 * access and keeps keys whose value is null.
 */
package com.priraro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

public class SoftHashMapTest {

  @Test
  public void providerCreatesAMissingValueOnceAndEntriesOutOfTheHardCacheStayReachable() {
    // The hard cache holds the two most recently used entries.
    SoftHashMap<String, Object> map = new SoftHashMap<>(2);
    AtomicInteger calls = new AtomicInteger();
    Provider<Object> provider = () -> {
      calls.incrementAndGet();
      return new Object();
    };
    Object a = map.get("a", provider);
    assertSame(a, map.get("a", provider));
    map.put("b", "B");
    map.put("c", "C"); // "a" is now the eldest, out of the hard cache of 2
    assertSame(a, map.get("a", provider));
    assertSame(a, map.get("a"));
    // The local variable a keeps the object strongly reachable, so its soft reference can't be
    // cleared and the provider ran only once.
    assertEquals(1, calls.get());
    map.remove("a");
    // After remove, the provider has to build a new object, which raises the count to two.
    assertNotSame(a, map.get("a", provider));
    assertEquals(2, calls.get());
  }

  @Test
  public void hardCacheKeepsTheMostRecentlyUsedEntriesAndNullValues() {
    LruMap<String, String> lru = new LruMap<>(2);
    lru.put("a", "A");
    lru.put("b", null);
    lru.put("c", "C"); // evicts "a"
    // Reading "b" makes it the most recently used entry, so adding "d" evicts "c" instead.
    lru.get("b");
    lru.put("d", "D"); // evicts "c", the least recently used
    assertEquals(Arrays.asList("b", "d"), Arrays.asList(lru.keySet().toArray()));
    // containsKey tells a key whose value is null apart from an absent key, which a null from get
    // cannot do.
    assertTrue(lru.containsKey("b"));
    assertNull(lru.get("b"));
  }
}
