/*
 * Wraps a reference to a provider together with the contract type, qualifiers, name and optional
 * flag of one lookup, and acts as both the contextual reference and its own injection point
 * context. get() reads the provider through the held reference. It either returns the provider
 * itself or asks it for a value, handing this object as context when the provider is a
 * ContextualProvider. All fields are set once in the constructor and never change.
 */
package com.priraro.core.inject;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.spi.ContextualReference;
import com.priraro.inject.spi.InjectionPointContext;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * The base implementation for the contextual Reference
 * 
 */
public class ContextualReferenceImpl<T> implements ContextualReference<T>,
    InjectionPointContext {
    
  private final Reference<ContextualProvider<T>> delegate;
  private final Type type;
  private final Set<String> qualifiers;
  private final String name;
  private final boolean isOptional;

  /**
   * @param option is a {@link ContextualProvider} or a normal {@link
   *    javax.inject.Provider}
   */
  public ContextualReferenceImpl(Type type,
      Set<String> qualifiers, String name, boolean isOptional,
      Reference<ContextualProvider<T>> option) {
    this.type = type;
    this.qualifiers = qualifiers;
    this.name = name;
    this.isOptional = isOptional;
    this.delegate = option;
  } 

  @Override
  public String toString() {
    return type + ":" + qualifiers + ":" + name + ":" + isOptional + ":" + delegate; 
  }

  @Override
  public Reference<ContextualProvider<T>> getContextualProvider() {
    return delegate;
  }

  @Override
  public InjectionPointContext getInjectionPointContext() {
    return this;
  }

  @Override
  public T get() {
    Reference<ContextualProvider<T>> cpRef = getContextualProvider();
    Provider<T> provider = cpRef.get();
    // This is an identity comparison of Type objects. When the provider reference reports exactly
    // the recorded contract type, the provider object itself is the requested value and is
    // returned without being asked for one.
    if (cpRef.getType() == type) // assume its this contract type
      return (T) provider;

    // A ContextualProvider receives this object, so it can read the needed name, qualifiers and
    // optional flag; a plain Provider is asked with no context.
    if (ContextualProvider.class.isInstance(provider)) {
      ContextualProvider<T> cp
          = ContextualProvider.class.cast(provider);
      assert null != cp;
      return (T) cp.get(this);

    } else
      return provider.get();
  }

  @Override
  public Class<?> getType() {
    return (Class<?>) type;
  }

  @Override
  public SimpleReferenceWriteable<?> getComponentTargetRef() {
    return null;
  }

  @Override
  public Object getTarget() {
    return null;
  }

  @Override
  public java.lang.reflect.Type getContractNeeded() {
    return type;
  }

  @Override
  public Type getGenericContractNeeded() {
    return type;
  }

  @Override
  public Set<String> getQualifiersNeeded() {
    // The returned view is read-only but still reflects later changes to the set passed to the
    // constructor. A null qualifiers set makes this call throw NullPointerException.
    return Collections.unmodifiableSet(qualifiers);
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * There are never preferred names here, and isList and isReference below are fixed, so this
   * context always describes a single reference lookup.
   */
  @Override
  public List<String> getPreferredNames() {
    return null;
  }

  @Override
  public boolean isOptional() {
    return isOptional;
  }
  
  @Override
  public boolean isList() {
    return false;
  }

  @Override
  public boolean isReference() {
    return true;
  }

  @Override
  public String getDescription() {
    return toString();
  }
}
