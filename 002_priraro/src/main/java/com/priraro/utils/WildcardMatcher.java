package com.priraro.utils;

import com.priraro.common.PicoUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple wildcard matcher for Strings that use '*' wildcards within the context of other clear text.
 * 
 */
public class WildcardMatcher {
  private final String pattern;
  private final String[] parts;
  /**
   * Initialize the wildcard matcher with the given pattern. An '*' character represents a wildcard.
   * @param pattern The pattern to match. Must not be null.
   */
  public WildcardMatcher(final String pattern) {
    this.pattern = pattern;
    // String.split drops trailing empty strings. "a*" gives ["a"], "*a" gives ["", "a"], and "*"
    // or "**" give no parts at all.
    this.parts = null == pattern ? null: pattern.split("\\*"); 
  }
  
  /**
   * Split the string by the specified delimiter (e.g., "|") and then create and return a list of wildcard matchers.
   * @param val The delimited string
   * @param delim The string that splits/delimits the value.
   * @param toLower If it should be converted to lowercase.
   * @return A list of WildcardMatchers, possibly empty but never null.
   */
  public static List<WildcardMatcher> valToList(String val, String delim, final boolean toLower) {
    if (null == val) return Collections.emptyList();
    if (toLower) {
      val = val.toLowerCase();
    }
    final List<WildcardMatcher> result = new LinkedList<>();
    final String[] split = PicoUtils.simpleSplit(val, delim);
    for (final String s : split) {
      result.add(new WildcardMatcher(s));
    }
    return result;
  }
  
  /**
   * Given a list of inclusions and exclusions and a value, this method will determine if a given value should be included
   * and return a Boolean. This method might return null if there was no default policy.
   * If there are no inclusions or exclusions, then defaultResultIfAmbiguous will be returned.
   * Exclusions are applied first, then inclusions. If neither list matches, defaultResultIfAmbiguous is returned,
   * or, if that is null, a result derived from which of the lists is set.
   * @param val The value in question.
   * @param inclusions The list of WildcardMatcher inclusion entries to check against. Must not be null but can be empty.
   * @param exclusions The list of WildcardMatcher exclusion entries to check against. Must not be null but can be empty.
   * @param toLower If it should be converted to lowercase.
   * @param defaultResultIfAmbiguous If there is no match on the lists (or if there are no entries in the lists), this value is returned.
   * @return True if the value should be included, false if it should be excluded, and/or the default if not set in the lists.
   */
  public static Boolean shouldIncludeVal(String val, Collection<WildcardMatcher> inclusions, Collection<WildcardMatcher> exclusions, final boolean toLower, final Boolean defaultResultIfAmbiguous) {
    if (null == val) return defaultResultIfAmbiguous;
    // Only the value is lowercased, so patterns need to be lowercase already, for example built by
    // valToList with toLower true.
    if (toLower) {
      val = val.toLowerCase();
    }
    // If our lists are empty, always defaultResultIfAmbiguous
    if (inclusions.isEmpty() && exclusions.isEmpty()) {
      return defaultResultIfAmbiguous;
    }
    // Check first for exclusion
    for (final WildcardMatcher exclusion : exclusions) {
      // A value matching both lists is excluded, because exclusions are checked first.
      if (exclusion.matches(val)) {
        return false;
      }
    }
    // Then for inclusion
    for (final WildcardMatcher inclusion : inclusions) {
      if (inclusion.matches(val)) {
        return true;
      }
    }
    // If no policy was set and we aren't in "ambiguous mode", try to derive from what lists were set.
    if (null == defaultResultIfAmbiguous) {
      if (exclusions.isEmpty()) {
        // No exclusions set, there are inclusions, but we have no match
        return false;
      }
      if (inclusions.isEmpty()) {
        // No inclusions set, there are exclusions, but we have no match
        return true;
      }
      // With assertions disabled, this falls through and returns null.
      assert false; // Reached when both lists are set and nothing matched
    }
    return defaultResultIfAmbiguous; // Use the default policy.
  }
  
  /**
   * @return The same value passed into the constructor.
   */
  @Override
  public String toString() {
    return pattern;
  }
  
  @Override
  public int hashCode() {
    // A matcher built with a null pattern throws NullPointerException here and in equals.
    return pattern.hashCode();
  }
  
  @Override
  public boolean equals(Object another) {
    if (WildcardMatcher.class.isInstance(another)) {
      return pattern.equals(WildcardMatcher.class.cast(another).pattern);
    } else {
      return false;
    }
  }
  
  /*
   * Algorithm is to loop through each part of the pattern and "chomp" one substring at a time.
   */
  public boolean matches(String text) {
    // A null pattern matches only null text.
    if (null == parts ) return null == text;
    // This is checked before the null text check, so "*" also matches null.
    if (0 == parts.length) return true; // Accounts for "*" match
    if (null == text) return false; // All other null cases sorted out above
    // Ensure that our first pattern matches the very beginning of the string
    // (in which case, any remaining parts should match anywhere in the text)
    if (!pattern.startsWith("*")) {
      // Without a leading '*', the first part must be a prefix. The loop's indexOf then finds it
      // at 0.
      if (!text.startsWith(parts[0])) {
        return false;
      }
    }
    // Now search for substrings anywhere in the text.
    int pos;
    for (int i = 0; i < parts.length; i++) {
      final String part = parts[i];
      // Unless the pattern ends in '*', its last part must match at the very end of the text
      pos = (0 < i && parts.length - 1 == i && !pattern.endsWith("*")) ? text.lastIndexOf(part) : text.indexOf(part);
      if (-1 == pos) {
        return false; // Did not find the substring
      }
      text = text.substring(pos + part.length());
    }
    // Leftover text is allowed only when the pattern ends in '*'.
    return (0 == text.length() || pattern.endsWith("*"));
  }

  /**
   * @return true if this wildcard matches everything.
   */
  public boolean isAllMatcher() {
    return pattern.equals("*");
  }
}
