/*
 * Pins MagnetUri parsing and formatting: the full magnet:/collection/type:domain:id?query form,
 * wildcards, matching, and the short forms that create accepts.
 */
package com.priraro.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.priraro.common.PlatformRuntimeException;

import java.net.URISyntaxException;

import org.junit.Test;

public class MagnetUriTest {

  @Test
  public void parsesAndFormatsBackTheFullFormWithQueryAndWildcards() {
    String text = "magnet:/svc/City:dom:42?a=1&b=2";
    MagnetUri uri = MagnetUri.create(text);
    assertEquals("svc", uri.getCollectionName());
    assertEquals("City", uri.getEntityType());
    assertEquals("dom", uri.getDomain());
    assertEquals("42", uri.getId());
    // The query comes back as a flat array of alternating names and values.
    assertArrayEquals(new String[] {"a", "1", "b", "2"}, uri.getQueryPairs());
    assertEquals(text, uri.toString());
    // The four-part create takes the query as part of its id argument.
    assertEquals(text, MagnetUri.create("svc", "City", "dom", "42?a=1&b=2").toString());
    assertTrue(uri.isPhysical());

    MagnetUri wild = MagnetUri.create("magnet:/*/City:*:1");
    // A * part is held as null, which makes the address not physical.
    assertNull(wild.getCollectionName());
    assertNull(wild.getDomain());
    assertFalse(wild.isPhysical());
    assertEquals("magnet:/*/City:*:1", wild.toString());
    assertEquals("magnet:/*/City:*:1", MagnetUri.create("*", "City", "*", "1").toString());
    // Wildcards match any collection and domain, but the id must still be equal.
    assertTrue(wild.matches("magnet:/svc/City:dom:1"));
    assertFalse(wild.matches("magnet:/svc/City:dom:2"));
  }

  @Test
  public void acceptsTheShortFormsAndRefusesOtherAddresses() {
    assertEquals(MagnetUri.create("svc", "City", "dom", "42"), MagnetUri.create("svc/City:dom:42"));
    // A two-part short form leaves the domain as a wildcard.
    assertEquals("magnet:/svc/City:*:42", MagnetUri.create("svc/City:42").toString());
    assertEquals("magnet:/*/*:*:*", MagnetUri.create("*").toString());
    // Blank text gives ANY.
    assertEquals(MagnetUri.ANY, MagnetUri.create(" "));

    for (String other : new String[] {"mailto:someone@example.com", "http://example.com/x"}) {
      // Other schemes are refused with a PlatformRuntimeException whose cause is a
      // URISyntaxException.
      PlatformRuntimeException e = assertThrows(PlatformRuntimeException.class, () -> MagnetUri.create(other));
      assertTrue(e.getCause() instanceof URISyntaxException);
    }
  }
}
