/*
 * Extends the base provider helper with name resolution and with a map from target contracts to
 * the provider types that serve them. Names come from @Named and @NamedAlias in annotation arrays,
 * simple and alias names, a reflective getName() call and, for a Reference, its target or type.
 * The contract map is built by walking a provider class's superclass chain and its generic
 * interfaces, narrowing the supported targets as type arguments are met. reset also empties the
 * supported-targets cache inherited from the base helper.
 */
package com.priraro.config.common;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.NamedAliased;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.spi.OmniServiceProvider;
import com.priraro.inject.Contract;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.ServiceRank;
import com.priraro.spi.PlatformProvider;
import com.priraro.spi.ServiceProvider;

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

@Singleton
@ServiceRank(2)
public class NanoProviderHelper extends PicoProviderHelper {
  /**
   * The cast succeeds only when the environment's registered helper is an instance of this
   * subclass; otherwise it throws ClassCastException.
   */
  public static NanoProviderHelper getInstance() {
    return (NanoProviderHelper)PicoProviderHelper.getInstance();
  }

  /**
   * Clearing stoCache drops every cached supportedTargetsOf result, so later lookups recompute
   * them.
   */
  public void reset() {
    Environment.getInstance().reset();
    // just clear the stoCache
    stoCache.clear();
  }


  public Set<String> namesOf(Object o) {
    LinkedHashSet<String> names = new LinkedHashSet<String>();
    // handle annotations if present
    if (o.getClass() == Annotation[].class) {
      Named named = this.<Named>getAnnotation(Named.class, (Annotation[])(Annotation[])o);
      if (null != named) {
        names.add(named.value());
      }
      NamedAlias aliases = this.<NamedAlias>getAnnotation(NamedAlias.class, (Annotation[])(Annotation[])o);
      if (null != aliases) {
        for (String alias : aliases.value()) {
          names.add(alias);
        }
      }
    }

    // handle Class
    String name = simpleNameOf(o);
    if (null != name) {
      names.add(name);
    }

    names.addAll(aliasNamesOf(o));

    // Class objects and @Named instances skip this step, so a Class never adds its fully qualified
    // name; any failure, such as no getName method or a non-String result, is ignored.
    if (!Class.class.isInstance(o) && !Named.class.isInstance(o)) {
      try {
        // try a vanilla getName method
        Method getVal = o.getClass().getMethod("getName", (Class<?>[]) null);
        name = (String) getVal.invoke(o, (Object[]) null);
        if (null != name) {
          names.add(name);
        }
      } catch (Exception e) {
      }
    }

    // handle Reference
    if (Reference.class.isInstance(o)) {
      Reference<?> ref = Reference.class.cast(o);
      // A Named or NamedAliased target is resolved recursively; otherwise the type's getName is
      // tried on the target only when no name was found yet.
      if (Named.class.isAssignableFrom(ref.getType()) || NamedAliased.class.isAssignableFrom(ref.getType())) {
        names.addAll(namesOf(ref.get()));
      } else {
        // attempt to resolve with reference type as a last resort
        if (names.isEmpty()) {
          try {
            // try a vanilla getName method
            Method getVal = ref.getType().getMethod("getName", (Class<?>[]) null);
            name = (String) getVal.invoke(ref.get(), (Object[]) null);
            if (null != name) {
              names.add(name);
            }
          } catch (Exception e) {
          }
        }
      }

      name = simpleNameOf(ref.getType());
      if (null != name) {
        names.add(name);
      }
    }
    return names;
  }

  public String bestNameOf(Object o) {
    Set<String> names = namesOf(o);
    // Example: an annotation array holding @Named("a") and @NamedAlias({"b"}) yields "a" first, so
    // "a" is returned; an empty set falls back to NamedHandler.nameOf.
    return names.isEmpty() ? nameOf(o) : names.iterator().next();
  }

  public String nameOf(Object o) {
    return NamedHandler.nameOf(o);
  }

  /**
   * Throws for every argument; only isProviderConfiguration's always-false answer is given for
   * such types.
   */
  public void assertIsProviderConfiguration(Class<?> rawContractNeeded) {
    throw new IllegalStateException("only supports ProviderConfiguration parameterized class types: " + rawContractNeeded);
  }

  public boolean isProviderConfiguration(Reference<Object> ref, Class<?> rawContractNeeded) {
    return false;
  }

  public List<Class<?>> getAvailableProviderTypes() {
    Environment env = Environment.getInstance();
    try {
      // Every class listed under META-INF/configured-services/ is kept, while the default lookup
      // adds only classes carrying @ConfiguredBy; any loading failure is rethrown wrapped in
      // PlatformRuntimeException.
      Collection<Class<?>> result = env.serviceClassLoader("META-INF/configured-services/",
                                                           PlatformProvider.class.getName());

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

  @SuppressWarnings("unchecked")
  public Map<Class<?>, Set<Class<?>>> providerContractCapabilitiesOf(Object o) {
    Map<Class<?>, Set<Class<?>>> map = new LinkedHashMap<>();
    Set<Class<?>> supportedTargets = new HashSet<Class<?>>();
    if (!AnnotatedElement.class.isInstance(o)) {
      try {
        // look for a getProviderContractCapabilities method on the object
        Method getVal = o.getClass().getMethod("getProviderContractCapabilities", (Class<?>[]) null);
        if (null != getVal) {
          Map<Class<?>, Set<Class<?>>> map2 = (Map<Class<?>, Set<Class<?>>>) getVal.invoke(o, (Object[]) null);
          if (null != map2) {
            return map2;
          }
        }
      } catch (Exception e) {
      }

      if (ServiceProvider.class.isInstance(o)) {
        Set<Class<?>> sc = ((ServiceProvider)(ServiceProvider.class.cast(o))).getSupportedTargets();
        if (null != sc)
          supportedTargets.addAll(sc);
      }

      o = o.getClass();
    }

    if (AnnotatedElement.class.isInstance(o)) {
      Class<?> clazz = (Class<?>)o;

      if (supportedTargets.isEmpty()) {
        SupportedTargets targets = clazz.getAnnotation(SupportedTargets.class);
        if (null != targets && targets.value().length > 0) {
          supportedTargets.addAll(Arrays.asList(targets.value()));
        }
      }
      while (null != clazz && clazz != Object.class) {
        collect(map, clazz, supportedTargets);
        // see if the class is a parameterized ServiceProvider wrt a Contract
        Type t = clazz.getGenericSuperclass();
        // Type arguments of the generic superclass set the targets for the next class up: a
        // @Contract argument becomes a target, a plain class keeps the current ones. Example: P
        // extends Base<Foo> with @Contract Foo analyses Base with targets {Foo}.
        if (ParameterizedType.class.isInstance(t)) {
          ParameterizedType pt = ParameterizedType.class.cast(t);
          Type[] args = pt.getActualTypeArguments();
          final Set<Class<?>> newSupportedTargets = new HashSet<>();
          for (Type t2 : args) {
            if (Class.class.isInstance(t2)) {
              Class<?> c = Class.class.cast(t2);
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
        clazz = clazz.getSuperclass();
      }
    }

    return map;
  }

  // helper to collect the parameterized Contracts in a ServiceProvider
  private void collect(Map<Class<?>, Set<Class<?>>> map, Class<?> clazz, Set<Class<?>> supportedTargets) {
    // Only strict ServiceProvider subtypes count; raw interfaces are recursed into so inherited
    // interface chains are covered, and a class that is itself a @Contract is recorded under each
    // current target.
    if (ServiceProvider.class.isAssignableFrom(clazz) && ServiceProvider.class != clazz) {
      Type[] ifaces = clazz.getGenericInterfaces();
      for (Type t : ifaces) {
        collect(t, map, supportedTargets);
        if (Class.class.isInstance(t)) {
          collect(map, Class.class.cast(t), supportedTargets);
        }
      }
      if (null != clazz.getAnnotation(Contract.class) && !supportedTargets.isEmpty()) {
        for (Class<?> t : supportedTargets) {
          Set<Class<?>> set = map.get(t);
          if (null == set) {
            set = new HashSet<>();
            map.put(t, set);
          }
          set.add(clazz);
        }
      }
    }
  }

  protected void collect(Type t, Map<Class<?>, Set<Class<?>>> map, Set<Class<?>> supportedTargets) {
    if (ParameterizedType.class.isInstance(t)) {
      ParameterizedType pt = ParameterizedType.class.cast(t);
      Type[] types = pt.getActualTypeArguments();
      if (types.length > 0) {
        for (Type ti : types) {
          Set<Type> stis = Collections.singleton(ti);

          // make a branch if type argument is a type variable
          if (1 == types.length && TypeVariable.class.isInstance(ti)) {
            int sz = supportedTargets.size();

            if (0 == sz) {
              stis = Collections.<Type>singleton(OmniServiceProvider.class);
            } else {
              stis = (Set<Type>) (Set<?>) supportedTargets;
            }
          }
          for (Type sti : stis) {
            if (Class.class.isInstance(sti)) {
              Class<?> ci = (Class<?>)sti;
              if (null != ci.getAnnotation(Contract.class) || OmniServiceProvider.class == ci) {
                // With targets, the raw type goes under each @Contract target; without them it
                // goes under the argument class, reduced through spiBaseOf, which can yield null.
                if (null != supportedTargets && !supportedTargets.isEmpty()) {
                  for (Class<?> c : supportedTargets) {
                    if (null != c.getAnnotation(Contract.class)) {
                      Set<Class<?>> set = allocate(map, c);
                      Type realType = pt.getRawType();
                      set.add(Class.class.cast(realType));
                    }
                  }
                } else {
                  Set<Class<?>> set = allocate(map, ci);
                  Class<?> raw = (Class<?>)pt.getRawType();
                  set.add(spiBaseOf(raw));
                }
              }
            }
          }
        }
      }
    } else if (Class.class.isInstance(t)) {
      Class<?> superIfaces[] = ((Class<?>)Class.class.cast(t)).getInterfaces();
      for (Class<?> c : superIfaces) {
        if (ServiceProvider.class == c) {
          if (null != supportedTargets && !supportedTargets.isEmpty()) {
            for (Class<?> c2 : supportedTargets) {
              Set<Class<?>> set = allocate(map, c2);
              set.add(Class.class.cast(t));
            }
          } else {
            Set<Class<?>> set = allocate(map, OmniServiceProvider.class);
            set.add(Class.class.cast(t));
          }
        }
      }
    }
  }

  // allocate map set entry
  private Set<Class<?>> allocate(Map<Class<?>, Set<Class<?>>> map, Class<?> ci) {
    // Creates an insertion-ordered set on first use and returns the live set for the caller to
    // fill.
    Set<Class<?>> set = map.get(ci);
    if (null == set) {
      set = new LinkedHashSet<>();
      map.put(ci, set);
    }
    return set;
  }

  /**
   * Returns clazz if it directly extends PlatformProvider or ServiceProvider, else searches
   * superinterfaces depth-first, null if none. Example: with A extends ServiceProvider and B
   * extends A, spiBaseOf(B) is A.
   */
  protected Class<?> spiBaseOf(Class<?> clazz) {

    Class<?>[] superInterfaces = clazz.getInterfaces();

    for (Class<?> s : superInterfaces) {
      if (s == PlatformProvider.class || s == ServiceProvider.class)
        return clazz;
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
