/*
 * Gives default reflective answers about services: ranking, run level, singleton and dynamic
 * flags, qualifiers, contracts, provider targets and supported targets. Most methods accept a
 * Class or an instance and read annotations from the class. Supported targets are computed once
 * per key by a worker and kept in a soft-reference cache, which a subclass's reset clears.
 * getInstance fetches the environment's registered helper and attaches the environment to it on
 * first use.
 */
package com.priraro.config.common;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;
import com.priraro.inject.Dynamic;
import com.priraro.inject.RunLevel;
import com.priraro.inject.ServiceRank;
import com.priraro.reflection.visitor.ClassVisitor;
import com.priraro.reflection.visitor.ClassVisitorBuilder;
import com.priraro.utils.SoftHashMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Qualifier;
import javax.inject.Singleton;

@Contract
@Singleton
@ServiceRank(0)
public class PicoProviderHelper implements SystemProvider {
  /**
   * Keyed by whatever supportedTargetsOf receives: a reference, type, instance or annotation
   * array.
   */
  protected SoftHashMap<Object, HashSet<Class<?>>> stoCache = new SoftHashMap<>();
  protected Environment env;

  @SuppressWarnings("unchecked")
  public static <T extends PicoProviderHelper> T getInstance() {
    Environment env = Environment.getInstance();
    // The generic return lets callers assign a subtype without a cast; a mismatched subtype fails
    // with ClassCastException at the call site.
    T helper = (T)env.getSystemProvider(PicoProviderHelper.class, true);
    if (null == (helper.env)) {
      helper.env = env;
    }
    return helper;
  }

  @Override
  public boolean isSingletonService(Object o){
    Class<?> c;
    if (Class.class.isInstance(o)) {
      c = (Class<?>)Class.class.cast(o);
    } else {
      c = o.getClass();
    }

    // weed out proxy classes, as they are never singleton services
    if (Proxy.isProxyClass(c)) {
      return false;
    }
    return null != c.getAnnotation(Singleton.class) && null == c.getAnnotation(ConfiguredBy.class);
  }

  /**
   * For a javax.inject.Provider class, returns the first non-Object class bound of its type
   * parameters, so P<T extends Foo> gives Foo's name; otherwise null.
   */
  @Override
  public String providerTargetOf(Object o) {
    if (!AnnotatedElement.class.isInstance(o)) {
      o = o.getClass();
    }
    Class c = Class.class.cast(o);
    if (Provider.class.isAssignableFrom(c)) {
      TypeVariable<Class<?>>[] vars = c.getTypeParameters();
      for (TypeVariable<Class<?>> tv : vars) {
        Type[] types = tv.getBounds();
        for (Type t : types) {
          if (Object.class != t && Class.class.isInstance(t)) {
            return ((Class<?>)Class.class.cast(t)).getName();
          }
        }
      }
    }
    return null;
  }

  @Override
  public Set<String> allContractsOf(Object o) {
    Set<String> result = contractsOf(o);
    String providerTarget = providerTargetOf(o);
    if (null != providerTarget) {
      result.add(providerTarget);
    }
    return result;
  }

  @Override
  public Set<String> contractsOf(Object o) {
    return ContractsHandler.contractsOf(o);
  }

  @Override
  public Set<String> qualifiersOf(Object o) {
    Annotation[] annotations;
    if (AnnotatedElement.class.isInstance(o)) {
      annotations = AnnotatedElement.class.cast(o).getAnnotations();
    } else {
      Class<?> c = Class.class.isInstance(o) ? (Class<?>)Class.class.cast(o) : o.getClass();
      annotations = c.isArray() ? (Annotation[])(Annotation[])o : c.getAnnotations();
    }
    LinkedHashSet<String> qualifiers = new LinkedHashSet<String>();
    for (Annotation an : annotations) {
      Class<? extends Annotation> anType = an.annotationType();
      if (null != anType.getAnnotation(Qualifier.class) && Named.class != anType) {
        qualifiers.add(anType.getName());
      }
    }
    return qualifiers;
  }

  @Override
  public boolean isDynamic(Object o){
    Class<?> c;
    if (Class.class.isInstance(o)) {
      c = (Class<?>)Class.class.cast(o);
    } else {
      c = o.getClass();
    }

    Dynamic dyn = (Dynamic)c.getAnnotation(Dynamic.class);
    return null != dyn;
  }

  @Override
  public int serviceRankingOf(Object o) {
    Class<?> clazz = Class.class.isInstance(o) ? (Class<?>)Class.class.cast(o) : o.getClass();
    int serviceRank = 5;
    try {
      ServiceRank sr = (ServiceRank)clazz.getAnnotation(ServiceRank.class);
      serviceRank = sr == null ? serviceRank : sr.value();
    } catch (RuntimeException e) {
      throw new PlatformRuntimeException("Failure to get annotation: " + ServiceRank.class.getName() + " for class: " + clazz.getName(), e);
    }
    return serviceRank;
  }

  @Override
  public int runLevelOf(Object o) {
    Class<?> clazz = Class.class.isInstance(o) ? (Class<?>)Class.class.cast(o) : o.getClass();
    RunLevel rl = (RunLevel)(clazz.getAnnotation(RunLevel.class));
    return rl == null ? 5 : rl.value();
  }

  @Override
  public String simpleNameOf(Object o) {
    return NamedHandler.simpleNameOf(o);
  }

  @Override
  public List<String> aliasNamesOf(Object o) {
    return NamedHandler.aliasNamesOf(o);
  }

  @Override
  public String descriptionOf(Object object) {
    return null;
  }

  /**
   * First exact type match wins; a null array yields null.
   */
  @Override
  public <T extends Annotation> T getAnnotation(Class<T> annoType, Annotation[] annos) {
    if (annos != null) {
      for (Annotation an : annos) {
        if (an.annotationType() == annoType) {
          return annoType.cast(an);
        }
      }
    }
    return null;
  }

  /**
   * Visits the class, its superclasses and interfaces; the context is set only while empty, so the
   * first annotated type in the visitor's order wins. Null when none carries it.
   */
  @Override
  public <T extends Annotation> T getClassAnnotation(final Class<T> annotationType, final Class<?> targetClass) {
    ClassVisitorBuilder<SimpleReferenceWriteable<T>> builder = new ClassVisitorBuilder<>();

    builder.visitor(new ClassVisitor<SimpleReferenceWriteable<T>>() {

      @Override
      public boolean visit(SimpleReferenceWriteable<T> ctx, Class<?> c) {
        if (null == ctx.get()) {
          T t = c.getAnnotation(annotationType);
          ctx.set(t);
        }
        return true;
      }
    }).superclasses(true).interfaces(true);
    SimpleReferenceWriteable<T> ret = new SimpleReferenceWriteable<>();
    ClassVisitor<SimpleReferenceWriteable<T>> visitor = builder.build();
    visitor.visit(ret, targetClass);
    return ret.get();
  }

  /**
   * Non-strict with a null or empty set accepts anything; strict rejects everything then.
   * Otherwise exact membership or a supertype passes, so {Number} accepts Integer.
   */
  @Override
  public boolean isaSupportedTarget(Set<Class<?>> classes, Class<?> classToCheck, boolean strict) {
    // Ignore SupportedTargets if not strict.
    if (!strict && (null == classes || classes.isEmpty())) {
      return true;
    } else {
      if (null != classes) {
        // quick check first
        if (classes.contains(classToCheck)) {
          return true;
        }

        for (Class<?> c : classes) {
          if (c.isAssignableFrom(classToCheck)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Get the SupportedTargets for a class
   *
   * @param op object from which to extract the SupportedTargets
   * @return the classes used to determine the supported targets
   */
  @Override
  public Set<Class<?>> supportedTargetsOf(final Object/*Reference | type*/ op) {
    // On a miss the worker computes the set; the cast holds because the worker builds a HashSet.
    Set<Class<?>> result = stoCache.get(op, new Provider<HashSet<Class<?>>>(){
      public HashSet<Class<?>> get() {
        return (HashSet<Class<?>>) supportedTargetsOfWorker(op);
      }
    });
    assert null != result;
    return result;
  }

  /**
   * Worker method for supportedTargetsOf
   */
  private Set<Class<?>> supportedTargetsOfWorker(final Object/*Reference | type*/ op) {
    // Sources in order: @SupportedTargets in an annotation array (returned at once), the
    // annotation on the type or its hierarchy, an instance's getSupportedTargets(), then, only if
    // still empty, generic contract arguments and type-parameter bounds.
    HashSet<Class<?>> result = new HashSet<>();
    Object o = op;
    // optimize check for annotations array
    if (o.getClass() == Annotation[].class) {
      // if a SupportedTargets is present, return it
      SupportedTargets targets = this.getAnnotation(SupportedTargets.class, (Annotation[])(Annotation[])o);
      if (null != targets) {
        result.addAll(Arrays.asList(targets.value()));
        return result;
      }
    }

    // get base type
    Object instance = null;
    // A Reference gives only its type, so no instance method runs for it.
    if (Reference.class.isInstance(o)) {
      instance = null;
      o = ((Reference<?>) Reference.class.cast(o)).getType();
    } else if (!AnnotatedElement.class.isInstance(o)) {
      instance = o;
      o = o.getClass();
    }

    // process AnnotatedElement first
    AnnotatedElement ae = (AnnotatedElement) AnnotatedElement.class.cast(o);
    SupportedTargets targets = ae.<SupportedTargets> getAnnotation(SupportedTargets.class);
    if (null != targets && targets.value().length > 0) {
      result.addAll(Arrays.asList(targets.value()));
    } else if (Class.class.isInstance(ae)) {
        targets = getClassAnnotation(SupportedTargets.class, (Class<?>)Class.class.cast(ae));
        if (null != targets && targets.value().length > 0) {
          result.addAll(Arrays.asList(targets.value()));
        }
    }

    // attempt to get via method if object available
    if (null != instance) {
      // Failures such as a missing method are ignored, leaving annotation-derived targets.
      try {
        Method m = ((Class<?>) Class.class.cast(o)).getMethod("getSupportedTargets", (Class<?>[])null);
        Set<Class<?>> ret = (Set<Class<?>>) m.invoke(instance, (Object[])null);
        if (null != ret) {
          result.addAll(ret);
        }
      } catch (Exception e) {
        // only relevant if an instance is being used
      }
    }

    // Example: X implements Iface<Foo> with @Contract Foo yields {Foo}; only single-argument
    // interfaces count.
    if (result.isEmpty() && Class.class.isInstance(o)) {
      Class c = (Class)Class.class.cast(o);
      Type[] gtypes = c.getGenericInterfaces();
      for (Type t : gtypes) {
        if (ParameterizedType.class.isInstance(t)) {
          ParameterizedType pt = ParameterizedType.class.cast(t);
          if (1 == pt.getActualTypeArguments().length) {
            Type subType = pt.getActualTypeArguments()[0];
            if (Class.class.isInstance(subType)) {
              Contract contract = (Contract)((Class<?>)Class.class.cast(subType)).getAnnotation(Contract.class);
              if (null != contract) {
                result.add((Class<?>)subType);
              }
            }
          }
        }
      }
      // Bounds also count, so <T extends Bar> adds Bar.
      TypeVariable<Class<?>>[] vars = c.getTypeParameters();
      for (TypeVariable<Class<?>> tv : vars) {
        Type[] types = tv.getBounds();
        for (Type t : types) {
          if (Object.class != t && Class.class.isInstance(t)) {
            result.add(Class.class.cast(t));
          }
        }
      }
    }
    return result;
  }
}
