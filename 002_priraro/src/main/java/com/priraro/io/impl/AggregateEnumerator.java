package com.priraro.io.impl;

import java.util.Enumeration;

/**
 * An {@link Enumerator} which itself can selectively iterate over multiple enumerators.
 */
abstract class AggregateEnumerator<Source, Target> extends Enumerator<Target>
{
  private Enumeration<Source> sources;
  private Enumeration<Target> targets;
  private Target current;
  private Source currentSource;
  /**
   * Starts true so that an enumerator whose source list is null or empty reports itself as null.
   */
  private boolean isNull=true;

  /**
   * Enumerates the sources whose targets need to be iterated over.
   * This method is called once; the iteration consists of all the
   * {@link #enumerateTarget(Object) enumerated targets} of each of these sources.
   * @return The sources to iterate over; {@code null} if no elements are found.
   */
  protected abstract Enumeration<Source> enumerateSource();
  /**
   * Enumerates the targets of each enumerator.
   * @param source The source enumerator whose targets need to be iterated over.
   * @return The target enumerator holding the targets.
   */
  protected abstract Enumeration<Target> enumerateTarget(Source source);

  @Override
  public boolean isNull()
  {
    // Null only when nothing is left and the last source visited gave a null target enumeration. A
    // last source with an empty but non-null enumeration makes this false.
    return !hasMoreElements() && isNull;
  }
  @Override
  protected final boolean moveNext()
  {
    if (null == currentSource)
    {
      // Sources are fetched once, on the first move, and never on construction.
      if (null == sources)
        sources = enumerateSource();
      if (null == sources || !sources.hasMoreElements())
        return false;
      currentSource = sources.nextElement();
      targets = enumerateTarget(currentSource);
    }
    isNull = null == targets;
    if (!isNull && targets.hasMoreElements())
    {
      current = targets.nextElement();
      return true;
    }
    else
    {
      // The current source is null or exhausted, so it is cleared and the recursive call advances
      // to the next source.
      currentSource = null;
      return moveNext();
    }
  }
  @Override
  protected final Target getCurrent()
  {
    return current;
  }
}
