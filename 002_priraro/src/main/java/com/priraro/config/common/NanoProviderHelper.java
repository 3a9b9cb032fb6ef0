/*
 * Extends the base provider helper with two abilities: gathering the names of services, references
 * and annotation arrays, and finding which provider classes serve which contract types.
 * getInstance returns whatever the environment registers for PicoProviderHelper, cast to this
 * type, so the cast holds only when that object is a NanoProviderHelper. namesOf collects names in
 * insertion order and bestNameOf takes the first of them. providerContractCapabilitiesOf walks a
 * class and its superclasses. As it climbs, it narrows the supported targets through generic
 * superclass arguments, and the two collect methods file each provider class under the target or
 * contract it serves.
 */
package com.priraro.config.common;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.NamedAliased;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.spi.OmniServiceProvider;
import com.priraro.core.spi.ServiceProvider;
import com.priraro.inject.Contract;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.ServiceRank;
import com.priraro.spi.PlatformProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Provider helper adding name resolution and provider capability discovery.
 */
@ServiceRank(2)
@Singleton
public class NanoProviderHelper extends PicoProviderHelper {

  public static NanoProviderHelper getInstance() {
    return (NanoProviderHelper) PicoProviderHelper.getInstance();
  }

  /**
   * Clears environment state and the inherited supported-targets cache, so later
   * supportedTargetsOf calls recompute their sets instead of reusing stale ones.
   */
  public void reset() {
    Environment.getInstance().reset();
    stoCache.clear();
  }

  /**
   * Returns null for null input and otherwise a possibly empty set; the LinkedHashSet drops
   * duplicates and keeps the order of first insertion, which decides what bestNameOf picks.
   */
  public Set<String> namesOf(Object o) {
    if (null == o) {
      return null;
    }
    LinkedHashSet<String> names = new LinkedHashSet<String>();
    // For an annotation array the Named value is added before any NamedAlias values, so it ranks
    // first.
    if (o.getClass() == Annotation[].class) {
      Named named = getAnnotation(Named.class, (Annotation[]) o);
      if (null != named) {
        names.add(named.value());
      }
      NamedAlias aliases = getAnnotation(NamedAlias.class, (Annotation[]) o);
      if (null != aliases) {
        for (String alias : aliases.value()) {
          names.add(alias);
        }
      }
    }
    String name = simpleNameOf(o);
    if (null != name) {
      names.add(name);
    }
    names.addAll(aliasNamesOf(o));
    // if this is not a class or named instance, attempt
    // to get its name via a "getName" method.
    if (!Class.class.isInstance(o) && !Named.class.isInstance(o)) {
      try {
        // A missing, inaccessible or throwing getName is swallowed, so such objects simply
        // contribute no name from this step.
        Method getVal = o.getClass().getMethod("getName", (Class[]) null);
        name = (String) getVal.invoke(o, (Object[]) null);
        if (null != name) {
          names.add(name);
        }
      } catch (Exception e) {
        // ignore. not meant to handle this here.
      }
    }
    if (Reference.class.isInstance(o)) {
      Reference<?> ref = Reference.class.cast(o);
      // A reference to a Named or NamedAliased type recurses into the referenced object; for other
      // types, getName on the referenced object is tried only when nothing has been found so far.
      if (Named.class.isAssignableFrom(ref.getType()) 
      ||  NamedAliased.class.isAssignableFrom(ref.getType())) {
        Set<String> refNames = namesOf(ref.get());
        if (null != refNames) {
          names.addAll(refNames);
        }
      } else if (names.isEmpty()) { // try to run getName() method.
        try {
          Method getVal 
          = ref.getType().getMethod("getName", (Class[]) null);
          name = (String) getVal.invoke(ref.get(), (Object[]) null);
          if (null != name) {
            names.add(name);
          }
        } catch (Exception e) {
          // ignore. not meant to handle this here.
        }
      }
      // The referenced type's simple name is added last, so it becomes the best name only when no
      // earlier step found one.
      name = simpleNameOf(ref.getType());
      if (null != name) {
        names.add(name);
      }
    }
    return names;
  }

  /**
   * Example: if namesOf yields the ordered set a, b, the result is a; an empty set falls back to
   * NamedHandler.nameOf, and null input gives null.
   */
  public String bestNameOf(Object o) {
    Set<String> names = namesOf(o);
    if (null == names) {
      return null;
    }
    return names.isEmpty() ? nameOf(o) : names.iterator().next();
  }

  public String nameOf(Object o) {
    return NamedHandler.nameOf(o);
  }

  /**
   * Always throws, naming the given class in the message.
   */
  public void assertIsProviderConfiguration(Class<?> rawContractNeeded) {
    throw new IllegalStateException(
                                    "only supports ProviderConfiguration parameterized class types: "
                                    + rawContractNeeded);
  }

  /**
   * Answers false for every reference and class.
   */
  public boolean isProviderConfiguration(Reference<Object> ref,
                                         Class<?> rawContractNeeded) {
    return false;
  }

  public List<Class<?>> getAvailableProviderTypes() {
    Environment env = Environment.getInstance();
    try {
      // Starts from classes listed under the configured-services location, then adds from the
      // default location only those carrying ConfiguredBy; any failure is rethrown wrapped in
      // PlatformRuntimeException.
      Collection<Class<?>> result = env.serviceClassLoader("META-INF/configured-services/", PlatformProvider.class.getName());
      // now pick up the configured providers from the default service location...
      Collection<Class<?>> loader = env.serviceClassLoader(null, PlatformProvider.class.getName());
      for (Class<?> providerClass : loader) {
        ConfiguredBy cb = providerClass.getAnnotation(ConfiguredBy.class);
        if (null != cb) {
          result.add(providerClass);
        }
      }
      return new ArrayList<Class<?>>(result);

    } catch (Exception e) {
      throw new PlatformRuntimeException(e);
    }
  }

  /**
   * Maps supported target contract classes to the provider classes
   * which provide support for them.
   */
  public Map<Class<?>, Set<Class<?>>> providerContractCapabilitiesOf(Object o) {
    Map<Class<?>, Set<Class<?>>> map = new LinkedHashMap<Class<?>, Set<Class<?>>>();
    Set<Class<?>> supportedTargets 
    = new HashSet<Class<?>>();
    // For an instance, a non-null map from its own getProviderContractCapabilities method wins
    // outright; otherwise its getSupportedTargets seeds the targets and the analysis continues on
    // its class.
    if (!AnnotatedElement.class.isInstance(o)) {
      try {
        Method getVal 
        = o.getClass().getMethod("getProviderContractCapabilities",
                                 (Class[]) null);
        if (null != getVal) {
          Map<Class<?>, Set<Class<?>>> map2 
          = (Map<Class<?>, Set<Class<?>>>) getVal.invoke(o, (Object[]) null);
          if (null != map2) {
            return map2;
          }
        }
      } catch (Exception e) {
        // try next item if this fails ...
      }
      if (ServiceProvider.class.isInstance(o)) {
        Set<Class<?>> sc 
        = ((ServiceProvider) o).getSupportedTargets();
        if (null != sc) {
          supportedTargets.addAll(sc);
        }
      }
      o = o.getClass();
    }
    if (o instanceof AnnotatedElement) {
      Class<?> clazz = (Class<?>) o;
      // The SupportedTargets annotation is read only when the instance supplied no targets.
      if (supportedTargets.isEmpty()) {
        SupportedTargets targets 
        = clazz.getAnnotation(SupportedTargets.class);
        if (null != targets && targets.value().length > 0) {
          supportedTargets.addAll(Arrays.asList(targets.value()));
        }
      }
      // Climbs up to but excluding Object; each level is collected with the targets as narrowed by
      // the generic arguments of the levels below it.
      for (; null != clazz && clazz != Object.class; 
           clazz = clazz.getSuperclass()) {
        collect(map, clazz, supportedTargets);
        Type t = clazz.getGenericSuperclass();
        if (ParameterizedType.class.isInstance(t)) {
          ParameterizedType pt
          = ParameterizedType.class.cast(t);
          Type[] args = pt.getActualTypeArguments();
          Set<Class<?>> newSupportedTargets
          = new HashSet<Class<?>>();
          // A Contract-annotated class argument adds itself, a non-contract class argument carries
          // over the current targets, and other types add nothing; an empty result keeps the old
          // set. Example: with extends Base<Foo> and Foo annotated Contract, Base and its
          // ancestors see targets {Foo}.
          for (Type t2 : args) {
            if (Class.class.isInstance(t2)) {
              Class<?> c = (Class<?>) Class.class.cast(t2);
              if (null == c.getAnnotation(Contract.class)) {
                newSupportedTargets.addAll(supportedTargets);
              } else {
                newSupportedTargets.add(c);
              }
            }
          }
          if (!newSupportedTargets.isEmpty()) {
            supportedTargets = newSupportedTargets;
          }
        }
      }
    }
    return map;
  }

  /**
   * Collects any information about the contract classes registered for that
   * class.
   */
  private void collect(Map<Class<?>, Set<Class<?>>> map,
                       Class<?> clazz, Set<Class<?>> supportedTargets) {
    // Only strict subtypes of ServiceProvider are examined; each generic interface goes through
    // the typed collect, and plain interfaces also recurse through this method.
    if (ServiceProvider.class.isAssignableFrom(clazz) && ServiceProvider.class != clazz) {
      Type[] ifaces = clazz.getGenericInterfaces();
      for (Type t : ifaces) {
        collect(t, map, supportedTargets);
        if (t instanceof Class) {
          collect(map, Class.class.cast(t), supportedTargets);
        }
      }

      // look for the contracts ...
      if (null != clazz.getAnnotation(Contract.class)
              && !supportedTargets.isEmpty()) {
        // A Contract-annotated class is filed under every supported target it serves.
        for (Class<?> t : supportedTargets) {
          Set<Class<?>> set
          = map.get(t);
          if (null == set) {
            set
                    = new HashSet<Class<?>>();
            map.put(t, set);
          }
          set.add(clazz);
        }
      }
    }
  }

  protected void collect(Type t, Map<Class<?>, Set<Class<?>>> map,
          Set<Class<?>> supportedTargets) {
    // A parameterized interface records its raw type under each Contract-annotated supported
    // target, or, when there are no targets, records the SPI base of its raw type under the
    // argument's contract or OmniServiceProvider.
    if (t instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) t;
      Type[] types = pt.getActualTypeArguments();
      // only contract classes (or OmniServiceProvider, meaning "all supported targets")
      // are recorded, grouped by the contract or supported target class.
      if (types.length > 0) {
        for (Type ti : types) {
          Set<Type> stis = java.util.Collections.singleton(ti);
          if (1 == types.length && (ti instanceof TypeVariable)) {
            // a lone type variable: use the supported targets, or
            // OmniServiceProvider.class when there are none
            int sz = supportedTargets.size();
            if (0 == sz) {
              stis = java.util.Collections.<Type>singleton(OmniServiceProvider.class);
            } else {
              // Reinterprets the same set of classes as a set of types; no copy is made.
              stis = (Set<Type>) (Set) supportedTargets;
            }
          }
          for (Type sti : stis) {
            if (sti instanceof Class) {
              Class<?> ci = (Class<?>) sti;
              if ((null != ci.getAnnotation(Contract.class)
                   || OmniServiceProvider.class == ci)) {
                if (null != supportedTargets && !supportedTargets.isEmpty()) {
                  for (Class<?> c2 : supportedTargets) {
                    if (null != c2.getAnnotation(Contract.class)) {
                      Set<Class<?>> set = allocate(map, c2);
                      Type realType = pt.getRawType();
                      set.add(Class.class.cast(realType));
                    }
                  }
                } else {
                  // no supported targets, assume class exposes only the contract, but not
                  // the concrete target
                  Set<Class<?>> set = allocate(map, ci);
                  // record the spi base of the parameterized raw type
                  Class<?> raw = (Class<?>) pt.getRawType();
                  set.add(spiBaseOf(raw));
                }
              }
            }
          }
        }
      }
    } else if (t instanceof Class) {
      // A plain interface counts only if it directly extends ServiceProvider; it is then filed
      // under every supported target, or under OmniServiceProvider when there are none.
      Class<?>[] superIfaces = ((Class) t).getInterfaces();
      for (Class<?> c : superIfaces) {
        if (ServiceProvider.class == c) {
          if (null != supportedTargets && !supportedTargets.isEmpty()) {
            for (Class<?> c2 : supportedTargets) {
              Set<Class<?>> set = allocate(map, c2);
              set.add(Class.class.cast(t));
            }
          } else {
            // no supported targets, assume class exposes only the contract, but not
            // the concrete target
            Set<Class<?>> set = allocate(map, OmniServiceProvider.class);
            set.add(Class.class.cast(t));
          }
        }
      }
    }
  }

  /**
   * Creates the set on first use; the LinkedHashSet keeps providers in insertion order, unlike the
   * HashSet used when filing contract classes in the private collect.
   */
  private Set<Class<?>> allocate(Map<Class<?>, Set<Class<?>>> map, Class<?> ci) {
    Set<Class<?>> set = map.get(ci);
    if (null == set) {
      set = new LinkedHashSet<Class<?>>();
      map.put(ci, set);
    }
    return set;
  }

  /**
   * Returns the class itself if it directly extends PlatformProvider or ServiceProvider, otherwise
   * the first such interface found depth first, or null. Example: with A extending B and B
   * extending ServiceProvider, spiBaseOf(A) checks B directly, then recurses into B and returns B.
   */
  protected Class<?> spiBaseOf(Class<?> clazz) {
    Class<?>[] superInterfaces = clazz.getInterfaces();
    for (Class<?> s : superInterfaces) {
      if (s == PlatformProvider.class || s == ServiceProvider.class) {
        return clazz;
      }
    }
    for (Class<?> s : superInterfaces) {
      Class<?> c = spiBaseOf(s);
      if (null != c) {
        return c;
      }
    }
    return null;
  }
}
