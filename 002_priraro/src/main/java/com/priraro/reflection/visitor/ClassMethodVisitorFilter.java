package com.priraro.reflection.visitor;

import java.lang.reflect.Method;

/**
 * Filter out methods.  Return 'false' to stop processing.
 */
public interface ClassMethodVisitorFilter {
  /**
   * Returning false skips only this method, and later filters are not asked about it.
   */
  boolean visit(Method m);
}
