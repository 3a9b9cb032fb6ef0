package com.priraro.config.common;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.spi.SystemProvider;
import com.priraro.core.Registration;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Qualifier;
import javax.inject.Singleton;

/**
 * A centralized helper for provider and name qualification and
 * compatibility handling, keeping these rules in a common place.
 */
@Contract
@Singleton
@ServiceRank(0)
public class PicoProviderHelper implements SystemProvider {

  protected SoftHashMap<Object, HashSet<Class<?>>> stoCache;
  /**
   * Set by getInstance only when still null.
   */
  protected Environment env;

  public PicoProviderHelper() {
    this.stoCache = new SoftHashMap<Object, HashSet<Class<?>>>();
  }

  /**
   * Gets the instance of the helper from the environment.
   *
   * @param <T>      The type of helper needing to be obtained.
   * @return An instance of the helper.
   */
  @SuppressWarnings(value = {"unchecked"})
  public static <T extends PicoProviderHelper> T getInstance() {
    Environment env = Environment.getInstance();
    T helper = (T) env.getSystemProvider(PicoProviderHelper.class, true);
    if (null == helper.env) {
      helper.env = env;
    }
    return helper;
  }

  /**
   * Checks whether the argument denotes a singleton service.
   *
   * @param o an instance of the class (term as singleton) or a class.
   * @return true if a singleton service.
   */
  public boolean isSingletonService(Object o) {
    Class<?> c;
    if (Class.class.isInstance(o)) {
      c = (Class<?>) Class.class.cast(o);
    } else {
      c = o.getClass();
    }
    // Proxy classes and @ConfiguredBy classes are never singletons, even when annotated
    // @Singleton. Only annotations visible through getAnnotation count.
    return !Proxy.isProxyClass(c) && null != c.getAnnotation(Singleton.class) 
    && null == c.getAnnotation(ConfiguredBy.class);
  }

  /**
   * Provides the provider target name of a class implementing
   * {@code javax.inject.Provider}.
   * <p/>
   * The target is the first bound other than Object of the class's type
   * variables, e.g. the {@code T} bound in
   * <code>class Foo<T extends ResourceInjectionTypes> implements
   * Provider<T> {...}</code>.
   *
   * @param o The reference, class or instance of the provider.
   * @return the provider target of that provider/factory, or null.
   */
  public String providerTargetOf(Object o) {
    if (o instanceof Reference) {
      o = ((Reference) o).getType();
    } else if (!(o instanceof AnnotatedElement)) {
      o = o.getClass();
    }
    Class c = (Class) o;
    // Only the class's own type-variable bounds are read, not the Provider<T> argument. The first
    // plain-Class bound other than Object wins. Parameterized bounds are skipped.
    if (Provider.class.isAssignableFrom(c)) {
      TypeVariable<Class<?>>[] vars = c.getTypeParameters();
      for (TypeVariable<Class<?>> tv : vars) {
        Type[] types = tv.getBounds();
        for (Type t : types) {
          if (Object.class != t && t instanceof Class) {
            return ((Class) t).getName();
          }
        }
      }
    }
    return null;
  }

  /**
   * Gets the contract classes names along with the provider target if its set.
   *
   * @param o an instance of the class (term as singleton) or a class.
   * @return the set of contract names.
   */
  public Set<String> allContractsOf(Object o) {
    Set<String> result = contractsOf(o);
    String providerTarget = providerTargetOf(o);
    if (null != providerTarget) {
      // Adds to the set from contractsOf, so that set must accept additions.
      result.add(providerTarget);
    }
    return result;
  }

  /**
   * Get the contract classes explicitly provided by this class.
   *
   * @param o an instance of the class (term as singleton) or a class.
   * @return the set of names of those contract classes.
   */
  public Set<String> contractsOf(Object o) {
    return ContractsHandler.contractsOf(o);
  }

  /**
   * The set of qualifiers for a particular resource or class.
   *
   * @param o an instance of the class (term as singleton) or a class.
   * @return the set of classes having the Qualifier meta-annotation.
   */
  public Set<String> qualifiersOf(Object o) {
    if (o instanceof Reference) {
      o = ((Reference) o).getType();
    }
    Annotation[] annotations;
    if (o instanceof AnnotatedElement) {
      annotations = ((AnnotatedElement) o).getAnnotations();
    } else {
      Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
      // An annotation array is not an AnnotatedElement and is read here as the annotations
      // themselves.
      annotations = c.isArray() ? (Annotation[]) o : c.getAnnotations();
    }
    LinkedHashSet<String> qualifiers = new LinkedHashSet<String>();

    for (Annotation an : annotations) {
      Class<? extends Annotation> anType = an.annotationType();
      // ignore Named -- that has its own special semantics, and not
      // part of the qualification aspect of the enumeration
      if (null != anType.getAnnotation(Qualifier.class)
              && Named.class != anType) {
        qualifiers.add(anType.getName());
      }
    }
    return qualifiers;
  }

  /**
   * Whether a service is dynamic.
   *
   * @param o an instance of the class (term as singleton) or a class.
   * @return true if a dynamic service, as told by a registration or
   * by a {@code Dynamic} annotation.
   */
  public boolean isDynamic(Object o) {
    if (o instanceof Registration) {
      // A registration's own flag wins over any @Dynamic annotation.
      return ((Registration) o).isDynamic();
    }
    Class<?> c;
    if (o instanceof Reference) {
      c = ((Reference) o).getType();
    } else if (o instanceof Class) {
      c = (Class<?>) o;
    } else {
      c = o.getClass();
    }
    Dynamic dyn = c.getAnnotation(Dynamic.class);
    return null != dyn;
  }

  /**
   * The service ranking of a particular service.
   *
   * @param o an instance of the class (term as singleton) or a class.
   * @return the service ranking associated with the service.
   */
  public int serviceRankingOf(Object o) {
    if (o instanceof Registration) {
      return ((Registration) o).getServiceRanking();
    }
    if (o instanceof Reference) {
      o = ((Reference) o).getType();
    }
    Class<?> clazz = o instanceof Class ? (Class<?>) o : o.getClass();
    try {
      ServiceRank sr = clazz.getAnnotation(ServiceRank.class);
      int serviceRank;
      if (null == sr) {
        // Unannotated services rank 5. For comparison, this class is annotated 0 and
        // NanoProviderHelper 2. Registrations report their own ranking.
        serviceRank = 5;
      } else {
        serviceRank = sr.value();
      }
      return serviceRank;
    } catch (RuntimeException e) {
      throw new PlatformRuntimeException("Failure to get annotation: "
                                         + ServiceRank.class.getName()
                                         + " for class: " + clazz.getName(), e);
    }
  }

  /**
   * The run-level associated with a particular service.
   *
   * @param o an instance of the class (term as singleton) or a class.
   * @return the run-level associated with the service.
   */
  public int runLevelOf(Object o) {
    if (o instanceof Registration) {
      return ((Registration) o).getRunLevel();
    }
    if (o instanceof Reference) {
      o = ((Reference) o).getType();
    }
    Class<?> clazz = o instanceof Class ? (Class<?>) o : o.getClass();
    RunLevel rl = clazz.getAnnotation(RunLevel.class);
    // Missing @RunLevel yields RunLevel.DEFAULT.
    return rl == null ? RunLevel.DEFAULT : rl.value();
  }

  /**
   * Get the simple name of the service.
   *
   * @param o an instance of the class (term as singleton) or a class.
   * @return the simple name associated with the argument. May be null.
   */
  public String simpleNameOf(Object o) {
    return NamedHandler.simpleNameOf(o);
  }

  /**
   * The list of name aliases for the argument.
   *
   * @param o an instance of the class (term as singleton) or a class.
   * @return the list of names... may be empty.
   */
  public List<String> aliasNamesOf(Object o) {
    return NamedHandler.aliasNamesOf(o);
  }

  /**
   * The description for a particular service.
   *
   * @param object an instance of the class (term as singleton) or a class.
   * @return The description associated with the argument; currently always null.
   */
  public String descriptionOf(Object object) {
    // Always returns null.
    return null;
  }

  /**
   * Get an annotation from an array of annotation instances.
   *
   * @param <T>      Name of the annotation class
   * @param annoType corresponds to the {@code T}
   * @param annos    the array of annotation instances.
   * @return the annotation instance or null.
   */
  public <T extends Annotation> T getAnnotation(Class<T> annoType, Annotation[] annos) {
    if (annos != null) {
      for (Annotation an : annos) {
        // Exact annotation-type match only. A null array yields null.
        if (an.annotationType() == annoType) {
          return (T) an;
        }
      }
    }
    return null;
  }

  /**
   * Get an annotation from a class's hierarchy, searching both
   * superclasses and interfaces.
   *
   * @param <T>          Name of the annotation class
   * @param annotationType corresponds to {@code T} of this type.
   * @param targetClass  the target class from which to collect the annotation from.
   * @return the annotation instance or null.
   */
  public <T extends Annotation> T getClassAnnotation(final Class<T> annotationType,
                                                        Class<?> targetClass) {
    ClassVisitorBuilder<SimpleReferenceWriteable<T>> builder
            = new ClassVisitorBuilder<SimpleReferenceWriteable<T>>();
    builder.visitor(new ClassVisitor<SimpleReferenceWriteable<T>>() {
      @Override
      public boolean visit(SimpleReferenceWriteable<T> ctx, Class<?> c) {
        // The first annotation found in visit order is kept and never overwritten. Returning true
        // continues the walk.
        if (null == ctx.get()) {
          T t = c.getAnnotation(annotationType);
          ctx.set(t);
        }
        return true;
      }
    })
            .superclasses(true)
            .interfaces(true);
    SimpleReferenceWriteable<T> ctx = new SimpleReferenceWriteable<T>();
    ClassVisitor<SimpleReferenceWriteable<T>> visitor = builder.build();
    visitor.visit(ctx, targetClass);
    return ctx.get();
  }
  
  /**
   * Check to see if the class to be served is compatible with the one 
   * used at the injection site. If injection site does not have one specified, then
   * it is assumed to be compatible.
   * @param classes The collection of classes
   * @param classToCheck The class to check against
   * @param strict when true, a null or empty collection matches nothing
   * @return true if it is, false otherwise
   */
  public boolean isaSupportedTarget(Set<Class<?>> classes,
                                    Class<?> classToCheck, boolean strict) {
    // Null or empty classes mean "anything" unless strict, in which case they match nothing.
    // Otherwise a match is exact or via a supertype. Example: {Number} accepts Integer.
    if (!strict && (null == classes || classes.isEmpty())) {
      return true;
    }
    if (null != classes) {
      if (classes.contains(classToCheck)) {
        return true;
      }
      for (Class<?> c : classes) {
        if (c.isAssignableFrom(classToCheck)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Get the supported target classes of an annotation array, reference,
   * class or instance, taken from its {@code SupportedTargets} annotation,
   * a {@code getSupportedTargets} method, or its generic contract types.
   * Results are cached.
   */
  public Set<Class<?>> supportedTargetsOf(final Object op) {
    // Null input yields an immutable empty set and is never cached.
    if (null == op) {
      return Collections.emptySet();
    }
    // On a cache miss, the worker computes the set and it is stored under op. The worker always
    // builds a HashSet, so the cast holds.
    Set<Class<?>> result = stoCache.get(op, new Provider<HashSet<Class<?>>>() {
      @Override
      public HashSet<Class<?>> get() {
        return (HashSet<Class<?>>) supportedTargetsOfWorker(op);
      }
    });
    assert (null != result);
    return result;
  }

  private Set<Class<?>> supportedTargetsOfWorker(final Object op) {
    HashSet<Class<?>> result = new HashSet<Class<?>>();

    Object o = op;
    // An annotation array ends here only if it carries @SupportedTargets. Otherwise it is treated
    // as a plain instance, and its getSupportedTargets lookup fails silently.
    if (o.getClass() == Annotation[].class) {
      SupportedTargets targets = getAnnotation(SupportedTargets.class, (Annotation[]) o);
      if (null != targets) {
        result.addAll(Arrays.asList(targets.value()));
        return result;
      }
    }
    // try as a reference object first ...
    Object instance = null;
    // A reference contributes only its type. getSupportedTargets is invoked only for real
    // instances.
    if (Reference.class.isInstance(o)) {
      instance = null;
      o = Reference.class.cast(o).getType();
    } else if (!AnnotatedElement.class.isInstance(o)) {
      instance = (Object) o;
      o = o.getClass();
    }
    AnnotatedElement ae = AnnotatedElement.class.cast(o);
    SupportedTargets targets = ae.getAnnotation(SupportedTargets.class);
    if (null != targets && targets.value().length > 0) {
      result.addAll(Arrays.asList(targets.value()));
    } else if (Class.class.isInstance(ae)) {
      targets = getClassAnnotation(SupportedTargets.class, (Class<?>) Class.class.cast(ae));
      if (null != targets && targets.value().length > 0) {
        result.addAll(Arrays.asList(targets.value()));
      }
    }
    if (null != instance) {
      // the instance may define its own getSupportedTargets method
      try {
        Method m = ((Class<?>) Class.class.cast(o)).getMethod("getSupportedTargets", (Class[])null);
        @SuppressWarnings(value={"unchecked"})
        Set<Class<?>> ret = (Set<Class<?>>) m.invoke(instance, (Object[])null);
        if (null != ret) {
          // The method's result is unioned with any annotation targets, not substituted for them.
          result.addAll(ret);
        }
      } catch (Exception e) {
      }
    }
    // Generic fallback, used only when nothing was found. Example: implementing I<Foo>, where Foo
    // carries @Contract, gives {Foo}. Type-variable bounds other than Object are then added
    // whether or not they are contracts.
    if (result.isEmpty() && Class.class.isInstance(o)) {
      Class c = Class.class.cast(o);
      Type[] gtypes = c.getGenericInterfaces();
      for (Type t : gtypes) {
        if (ParameterizedType.class.isInstance(t)) {
          ParameterizedType pt = ParameterizedType.class.cast(t);
          if (1 == pt.getActualTypeArguments().length) {
            Type subType = pt.getActualTypeArguments()[0];
            if (Class.class.isInstance(subType)) {
              Contract contract 
              = ((Class<?>) Class.class.cast(subType)).getAnnotation(Contract.class);
              if (null != contract) {
                result.add((Class<?>) subType);
              }
            }
          }
        }
      }
      // also collect the bounds of the class's type variables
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
