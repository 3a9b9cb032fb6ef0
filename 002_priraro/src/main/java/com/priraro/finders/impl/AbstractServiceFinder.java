package com.priraro.finders.impl;

import com.priraro.common.api.Reference;
import com.priraro.config.common.NanoProviderHelper;
import com.priraro.core.api.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * Resolves services for a class and media type in three stages: a lookup by class name, a lookup
 * by media type, then a scan of the full list.
 */
public abstract class AbstractServiceFinder {

  protected final Provider<Services> servicesRef;

  public AbstractServiceFinder(final Provider<Services> servicesRef) {
    assert null != servicesRef;
    this.servicesRef = servicesRef;
  }

  /**
   * Null means the service places no media type restriction, and every caller treats it as
   * matching any media type.
   */
  protected Set<String> getSupportedMediaTypes(final Object t) {
    // Implement in descendant classes
    return null;
  }

  /**
   * Results keep stage order: the class-name match first, then the media-type match, then the
   * matching entries of allServices.
   */
  public <T> List<Reference<T>> getServices(final Class<T> serviceType,
                                              final List<Reference<T>> allServices,
                                              final Class<?> clazz,
                                              final String mediaType) {
    final ArrayList<Reference<T>> result = new ArrayList<Reference<T>>();
    boolean hadOne = false;

    if (null != clazz) {
      // A service registered under the class name is the most specific match. It is kept unless it
      // declares media types that exclude the requested one.
      final Reference<T> mRef = servicesRef.get().lookup(serviceType, clazz.getName(), false);
      if (null != mRef) {
        final T m = mRef.get();
        final Set<String> mediaTypes = getSupportedMediaTypes(m);
        if (null == mediaTypes || null == mediaType || mediaTypes.contains(mediaType)) {
          hadOne = true;
          result.add(mRef);
        }
      }
    }

    final NanoProviderHelper helper = NanoProviderHelper.getInstance();
    if (null != mediaType) {
      final Reference<T> mRef = servicesRef.get().lookup(serviceType, mediaType, false);
      if (null != mRef) {
        // With no class to check, the media-type match is accepted without target filtering.
        if (null == clazz) {
          hadOne = true;
          if (!result.contains(mRef)) {
            result.add(mRef);
          }
        }
        else {
          final T m = mRef.get();
          final Set<Class<?>> supportedTargets = helper.supportedTargetsOf(m);
          // A null target set accepts any class. Otherwise the class must be listed or be a
          // subtype of a listed target.
          if (null == supportedTargets || supportedTargets.contains(clazz) || isAssignable(supportedTargets, clazz)) {
            hadOne = true;
            if (!result.contains(mRef)) {
              result.add(mRef);
            }
          }
        }
      }
    }

    // Finally check matchers that target all media types
    for (Reference<T> mRef : allServices) {
      final T m = mRef.get();
      // If the resource filter has a non-null media type selector, and the media type is not in the filter list we need to skip the current filter
      final Set<String> mediaTypes = getSupportedMediaTypes(m);
      if (null != mediaTypes && null != mediaType && !mediaTypes.contains(mediaType)) {
        continue;
      }
      if (null == clazz) {
        // We don't know the type of the class we're working with, so it suits everybody
        if (!hadOne || !result.contains(mRef)) {
          result.add(mRef);
        }
      }
      else {
        final Set<Class<?>> supportedTargets = helper.supportedTargetsOf(m);
        if (null == supportedTargets || supportedTargets.contains(clazz) || isAssignable(supportedTargets, clazz)) {
          if (!hadOne || !result.contains(mRef)) {
            result.add(mRef);
          }
        }
      }
    }

    return result;
  }

  /**
   * Runs the same three stages as getServices but returns the first matching service, or null when
   * none matches.
   */
  public <T> T getService(final Class<T> serviceType, final List<Reference<T>> allServices,
                            final Class<?> clazz, final String mediaType) {
    if (null != clazz) {
      final Reference<T> mRef = servicesRef.get().lookup(serviceType, clazz.getName(), false);
      if (null != mRef) {
        final T m = mRef.get();
        final Set<String> mediaTypes = getSupportedMediaTypes(m);
        if (null == mediaTypes || null == mediaType || mediaTypes.contains(mediaType)) {
          return m;
        }
      }
    }

    final NanoProviderHelper helper = NanoProviderHelper.getInstance();
    if (null != mediaType) {
      final Reference<T> mRef = servicesRef.get().lookup(serviceType, mediaType, false);
      if (null != mRef) {
        final T m = mRef.get();
        if (null == clazz) {
          return m;
        }
        else {
          final Set<Class<?>> supportedTargets = helper.supportedTargetsOf(m);
          if (null == supportedTargets || supportedTargets.contains(clazz) || isAssignable(supportedTargets, clazz)) {
            return m;
          }
        }
      }
    }

    // Finally check matchers that target all media types
    for (Reference<T> mRef : allServices) {
      final T m = mRef.get();
      // If the resource filter has a non-null media type selector, and the media type is not in the list we need to skip the current filter
      final Set<String> mediaTypes = getSupportedMediaTypes(m);
      if (null != mediaTypes && null != mediaType && !mediaTypes.contains(mediaType)) {
        continue;
      }
      if (null == clazz) {
        // We don't know the type of the class we're working with, so it suits everybody
        return m;
      }
      else {
        final Set<Class<?>> supportedTargets = helper.supportedTargetsOf(m);
        // Unlike getServices, an empty target set also counts as accepting every class here.
        if (null==supportedTargets || supportedTargets.isEmpty() || supportedTargets.contains(clazz) || isAssignable(supportedTargets, clazz)) {
          return m;
        }
      }
    }

    return null;
  }

  /**
   * True when c equals or extends any supported target; for example, a Number target accepts
   * Integer.
   */
  protected boolean isAssignable(Set<Class<?>> supportedTargets, Class<?> c) {
    for (Class<?> st : supportedTargets) {
      if (st.isAssignableFrom(c)) {
        return true;
      }
    }
    return false;
  }

}
