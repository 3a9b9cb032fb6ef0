package com.priraro.reflection.visitor;

/**
 * Visits a class hierarchy using {@link ClassVisitorBuilder}.
 * @param <T>
 */
public interface ClassVisitor<T> {
  /**
   * Visit a class.
   * @param ctx context supplied by user
   * @param c class being visited
   * @return FALSE to stop visiting
   */
  boolean visit(T ctx,Class<?> c);
}
