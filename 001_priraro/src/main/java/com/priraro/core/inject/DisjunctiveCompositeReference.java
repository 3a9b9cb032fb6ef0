package com.priraro.core.inject;

import com.priraro.common.api.Reference;

import java.util.Collections;
import java.util.List;

/**
 * Based on collection of prioritized list of {@link Reference}, the
 * delegate is set to the first reference that has a resolved type and
 * method calls are forwarded to it.
 * 
 *
 */
public class DisjunctiveCompositeReference<T>
    implements Reference<T> {

  private final List<Reference> delegates;

  /**
   * @param refs must be a prioritized list of references and must have more
   *  than 1 entries.
   */
  public DisjunctiveCompositeReference(List<Reference> refs) {
    // Checked only when assertions are enabled.
    assert null != refs && refs.size() > 1;
    delegates = Collections.unmodifiableList(refs);
  }

  @Override
  public String toString() {
    return delegates.toString();
  }

  @Override
  public Class<?> getType() {
    Reference<T> ref = getDelegate();
    return null == ref ? null : ref.getType();
  }

  @Override
  public T get() {
    Reference<T> ref = getDelegate();
    // Null when no delegate has a resolved type.
    return null == ref ? null : ref.get();
  }

  /**
   * The delegate is chosen again on every call, so a higher-priority reference that resolves later
   * takes over; list order decides.
   */
  protected Reference<T> getDelegate() {
    for (Reference ref : delegates)
      if (null != ref.getType())
        return ref;
    return null;
  }
}
