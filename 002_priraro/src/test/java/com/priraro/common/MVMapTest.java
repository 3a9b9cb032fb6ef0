/*
 * Covers MVMap as a map from a key to a sorted list of values. The tests cover single-value adds,
 * replaces and removals, the guarded lists it hands out, read-only clones and setReadOnly,
 * serialization, and value lookup and equality.
 */
package com.priraro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class MVMapTest {

  @Test
  public void addsInsertsReplacesAndRemovesValuesButHandsOutListsThatRefuseChanges() {
    MVMap<String, String> map = new MVMap<>(Comparator.<String>naturalOrder());
    map.add("k", "c");
    map.add("k", "a");
    // With a comparator, each add inserts at the value's sorted place, so c, a, b end up as a, b,
    // c.
    map.add("k", "b"); // inserted at its sorted position
    String b = new String("b");
    // An equal value is replaced: b is a new String equal to "b", and list.get(1) below is that
    // very object.
    map.addOrReplace("k", b);
    // No equal value exists, so d is inserted instead.
    map.addOrReplace("k", "d");
    List<String> list = map.get("k");
    assertEquals(Arrays.asList("a", "b", "c", "d"), list);
    assertSame(b, list.get(1));
    // removeEntry tells whether the value was found.
    assertTrue(map.removeEntry("k", "c"));
    assertFalse(map.removeEntry("k", "x"));
    assertEquals(Arrays.asList("a", "b", "d"), map.get("k"));

    // get hands out a GuardedList: the plain mutators refuse, and so does an add with a key other
    // than the map's.
    assertThrows(UnsupportedOperationException.class, () -> list.add("x"));
    assertThrows(UnsupportedOperationException.class, () -> list.add(0, "x"));
    assertThrows(UnsupportedOperationException.class, () -> list.set(0, "x"));
    assertThrows(UnsupportedOperationException.class, () -> list.remove("a"));
    assertThrows(UnsupportedOperationException.class, () -> ((GuardedList<String>) list).add(new Object(), "x"));
    // remove on the map returns the key's whole list.
    assertEquals(Arrays.asList("a", "b", "d"), map.remove("k"));
    assertFalse(map.containsKey("k"));
  }

  @Test
  public void readOnlyCloneRefusesChanges() {
    MVMap<String, String> map = new MVMap<>();
    map.add("k", "a");
    MVMap<String, String> readOnly = map.readOnlyClone();
    // The clone refuses map-level changes with IllegalStateException, while removeEntry and the
    // handed-out list refuse with UnsupportedOperationException.
    assertThrows(IllegalStateException.class, () -> readOnly.add("k", "b"));
    assertThrows(IllegalStateException.class, () -> readOnly.addOrReplace("k", "b"));
    assertThrows(IllegalStateException.class, () -> readOnly.remove("k"));
    assertThrows(UnsupportedOperationException.class, () -> readOnly.removeEntry("k", "a"));
    assertThrows(UnsupportedOperationException.class, () -> readOnly.get("k").add("b"));
    // The original map is unaffected by the clone.
    assertEquals(Arrays.asList("a"), map.get("k"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void restoredMapKeepsItsValuesAndCanStillBeChanged() throws Exception {
    MVMap<String, String> map = new MVMap<>(Comparator.<String>naturalOrder());
    map.add("k", "a");
    map.add("k", "c");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(map);
    }
    MVMap<String, String> restored;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      restored = (MVMap<String, String>) in.readObject();
    }
    assertEquals(map, restored);
    // The guard key is not serialized, so these changes show that the restored map still owns its
    // lists.
    restored.add("k", "b");
    restored.addOrReplace("k", "d");
    assertTrue(restored.removeEntry("k", "a"));
    restored.add("j", "x");
    assertEquals(Arrays.asList("b", "c", "d"), restored.get("k"));
    assertThrows(UnsupportedOperationException.class, () -> restored.get("k").add("e"));
    assertEquals(Arrays.asList("x"), restored.remove("j"));
  }

  @Test
  public void findsOnlyTheCurrentValuesAndComparesWithoutChangingTheOtherMap() {
    MVMap<String, String> map = new MVMap<>(), other = new MVMap<>();
    map.add("k", "a");
    assertTrue(map.containsValue("a"));
    // put replaces the list outright, and containsValue then sees only the new list.
    map.put("k", Arrays.asList("b"));
    map.addOrReplace("n", "c");
    assertFalse(map.containsValue("a"));
    assertTrue(map.containsValue("c"));
    other.add("k", "b");
    // The maps differ by the key n, and equals must not add anything to other.
    assertFalse(map.equals(other));
    assertEquals(1, other.size());
    map.setReadOnly();
    // After setReadOnly, removeEntry throws IllegalStateException, unlike the
    // UnsupportedOperationException of the clone.
    assertThrows(IllegalStateException.class, () -> map.removeEntry("k", "b"));
    assertEquals(Arrays.asList("b"), map.get("k"));
  }
}
