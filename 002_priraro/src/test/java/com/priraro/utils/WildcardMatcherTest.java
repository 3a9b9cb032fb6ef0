/*
 * Checks WildcardMatcher's handling of "*". The text before the first star must start the input,
 * the parts must appear in order without overlapping, and the part after the last star must end
 * the input unless the pattern ends in a star.
 */
package com.priraro.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildcardMatcherTest {

  @Test
  public void lastPartMustMatchAtTheEndUnlessThePatternEndsInAStar() {
    assertTrue(new WildcardMatcher("*.txt").matches("a.txt.txt"));
    assertTrue(new WildcardMatcher("a*b").matches("abab"));
    assertTrue(new WildcardMatcher("a*b*c").matches("abcbc"));
    assertFalse(new WildcardMatcher("a*b").matches("abac"));
    // The single "a" cannot serve as both the leading and the trailing part.
    assertFalse(new WildcardMatcher("a*a").matches("a"));
    // Without a star, the whole input must equal the pattern.
    assertFalse(new WildcardMatcher("abc").matches("abcabc"));
    assertTrue(new WildcardMatcher("ab*").matches("abx"));
  }

  @Test
  public void firstPartIsTiedToTheStartAndPartsMatchInOrder() {
    assertTrue(new WildcardMatcher("abc").matches("abc"));
    assertFalse(new WildcardMatcher("b*").matches("ab"));
    assertTrue(new WildcardMatcher("*b*").matches("ab"));
    assertFalse(new WildcardMatcher("*b*a").matches("ab"));
    assertTrue(new WildcardMatcher("*").matches("anything"));
    // A null input gives false rather than an exception.
    assertFalse(new WildcardMatcher("a*").matches(null));
  }
}
