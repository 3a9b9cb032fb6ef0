package com.priraro.reflection.visitor;

import java.lang.reflect.Method;

/**
 * Returns an iterable of methods for a class.
 */
public interface ClassMethodIterable {
  /**
   * Called once for each class visited; only public methods that class declares are visited.
   */
  Iterable<Method> creatIterable(Class<?> c);  
}
