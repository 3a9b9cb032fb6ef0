package com.priraro.reflection.visitor;

/**
 * Filter out classes.  Return 'false' to stop processing.
 */
public interface ClassVisitorFilter { 
  /**
   * False skips this class and its supertypes, but the surrounding walk still goes on.
   */
  boolean visit(Class<?> c);
}
