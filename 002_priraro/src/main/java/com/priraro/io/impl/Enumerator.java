package com.priraro.io.impl;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An implementation of the {@link Enumeration} interface.
 * This implementation allows easier creation of new enumeration
 * objects by simply overriding two methods.
 * @see #moveNext()
 * @see #getCurrent()
 * @see #isNull()
 */
abstract class Enumerator<T> implements Enumeration<T>, Iterator<T>
{
  /**
   * One-element look-ahead: next holds the element already fetched for the consumer.
   */
  private T next;
  private boolean hasNext;
  private boolean initialized;
  /**
   * Checks if this iterator should be treated as a {@code null} enumeration.
   * @return This base implementation always returns {@code false}.
   */
  public boolean isNull()
  {
    return false;
  }
  /**
   * Move the current element pointer to the next element.
   * @return {@code true} if the iteration has more elements;
   * {@code false} otherwise.
   */
  protected abstract boolean moveNext();
  /**
   * Retrieves the current element pointed by the iterator.
   * @return The element pointed to by the iterator at the point when
   * this method is called.
   */
  protected abstract T getCurrent();
  /**
   * Checks if this iterator contains more elements.
   * @return {@code true} if the iteration has more elements;
   * {@code false} otherwise.
   */
  @Override
  public final boolean hasMoreElements()
  {
    // The first moveNext is deferred to the first query, so constructing an enumerator does no
    // work.
    if (!initialized)
    {
      initialized = true;
      moveNextInternal();
    }
    return hasNext;
  }
  private void moveNextInternal()
  {
    if (moveNext())
    {
      // getCurrent is read right after a successful move, and its value is cached until handed
      // out.
      next = getCurrent();
      hasNext = true;
    }
    else
      hasNext = false;
  }
  /**
   * Retrieves the next element in this iteration.
   * @return The element under the iteration pointer
   * before the call to moveNext was made.
   */
  @Override
  public final T nextElement()
  {
    if (hasMoreElements())
    {
      T toReturn = next;
      // Advances before returning, so moveNext always runs one element ahead of the consumer.
      moveNextInternal();
      return toReturn;
    }
    else
      throw new NoSuchElementException();
  }
  /**
   * Checks if this iterator contains more elements.
   * @return {@code true} if the iteration has more elements;
   * {@code false} otherwise.
   * @see #hasMoreElements()
   */
  @Override
  public final boolean hasNext()
  {
    return hasMoreElements();
  }
  /**
   * Retrieves the next element in this iteration.
   * @return The element under the iteration pointer
   * before the call to moveNext was made.
   * @see #nextElement()
   */
  @Override
  public final T next()
  {
    return nextElement();
  }
  /**
   * Removes the current element in the collection.
   * This call is unsupported by this enumerator.
   */
  @Override
  public final void remove()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
