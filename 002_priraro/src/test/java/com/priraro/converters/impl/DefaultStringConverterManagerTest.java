/*
 * Exercises the string converter manager that the global services provide. For many target classes
 * it checks that text converts to a value and back to the identical text, and it shows how
 * malformed input is refused or yields null. The services start once for the class, the manager is
 * looked up once and shared by both tests, and the services stop after all tests.
 */
package com.priraro.converters.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.priraro.api.MagnetUri;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.converters.api.StringConverter;
import com.priraro.converters.api.StringConverterManager;
import com.priraro.core.NanoServices;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultStringConverterManagerTest {

  private static Object key;
  private static StringConverterManager manager;

  @BeforeClass
  public static void start() {
    key = NanoServices.startGlobalInstance();
    manager = NanoServices.getGlobalInstance().getServices().lookupFirst(StringConverterManager.class);
  }

  @AfterClass
  public static void stop() {
    NanoServices.stopGlobalInstance(key);
  }

  /**
   * Converts text to a value and back, and requires the same text on return. Primitive classes
   * such as int.class pass the check only through isPrimitive, because Class.isInstance is always
   * false for them.
   */
  private static <T> T roundTrip(Class<T> type, String text) {
    StringConverter<T> converter = manager.getStringConverter(type);
    T value = converter.valueOf(text);
    assertTrue(type.isInstance(value) || type.isPrimitive());
    assertEquals(text, converter.toString(value));
    return value;
  }

  @Test
  public void convertsStringsToValuesAndBackByTheTargetClass() throws Exception {
    assertTrue(manager instanceof DefaultStringConverterManager);
    assertEquals(Integer.valueOf(42), roundTrip(Integer.class, "42"));
    assertEquals(Integer.valueOf(7), roundTrip(int.class, "7"));
    assertEquals(Boolean.TRUE, roundTrip(Boolean.class, "true"));
    assertEquals(1322907330000L, roundTrip(Date.class, "2011-12-03T10:15:30Z").getTime());
    // BigDecimal equality includes the scale, so 1.50 must keep both decimals through the
    // conversion.
    assertEquals(new BigDecimal("1.50"), roundTrip(BigDecimal.class, "1.50"));
    roundTrip(UUID.class, "123e4567-e89b-12d3-a456-426614174000");
    // getRawPath keeps the %20 escape, which shows the URI is built from the text without decoding
    // it.
    assertEquals("/a%20b", roundTrip(URI.class, "http://host/a%20b").getRawPath());
    assertEquals("host", roundTrip(URL.class, "http://host/x").getHost());
    assertEquals("42", roundTrip(MagnetUri.class, "magnet:/svc/City:dom:42").getId());
    assertArrayEquals("hello".getBytes("UTF-8"), roundTrip(byte[].class, "aGVsbG8="));
    assertEquals(String.class, roundTrip(Class.class, "java.lang.String"));
    // getStringConverters returns providers in order, and the first for Integer must supply an
    // IntegerStringConverter.
    assertTrue(manager.getStringConverters(Integer.class).get(0).get() instanceof IntegerStringConverter);
    // A class with no converter yields null rather than an exception.
    assertNull(manager.getStringConverter(Thread.class));
  }

  @Test
  public void malformedValuesAreRefusedOrGiveNoValue() {
    // Boolean conversion does not reject unknown text: 0 simply gives FALSE.
    assertEquals(Boolean.FALSE, manager.getStringConverter(Boolean.class).valueOf("0"));
    assertThrows(NumberFormatException.class, () -> manager.getStringConverter(Integer.class).valueOf("4x2"));
    assertThrows(IllegalArgumentException.class, () -> manager.getStringConverter(Date.class).valueOf("2011-12-03"));
    assertThrows(IllegalArgumentException.class, () -> manager.getStringConverter(UUID.class).valueOf("not-a-uuid"));
    // An unknown class name surfaces as PlatformRuntimeException.
    assertThrows(PlatformRuntimeException.class, () -> manager.getStringConverter(Class.class).valueOf("no.such.Type"));
    // Unlike the types above, a malformed URL gives null instead of throwing.
    assertNull(manager.getStringConverter(URL.class).valueOf("no url"));
  }
}
