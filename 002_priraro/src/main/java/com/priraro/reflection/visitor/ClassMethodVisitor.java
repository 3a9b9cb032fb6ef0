package com.priraro.reflection.visitor;

import java.lang.reflect.Method;

/**
 * Visit a method of a class, with a user supplied context.
 * @param <T>
 */
public interface ClassMethodVisitor<T> {
  /**
   * Visit a method.
   * @param ctx context supplied by user
   * @param m method being visited
   */
  void visit(T ctx,Method m);
}
