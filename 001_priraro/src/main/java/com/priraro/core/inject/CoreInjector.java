/*
 * Injects services into objects by reflection. Each instance first builds a map from annotation
 * type to the InjectionPointFactory that serves it. For a class, it tries a service creator, then
 * an @Inject constructor whose arguments are resolved before the instance exists, then
 * SimpleInjector. For an existing instance, it collects annotated fields and methods of the class
 * and its superclasses and resolves each resulting InjectionPoint against the services. Each phase
 * is timed through TimeCheck, and TraceLog is pushed and popped around every instance injection.
 */
package com.priraro.core.inject;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.Reference;
import com.priraro.config.common.NanoProviderHelper;
import com.priraro.core.Registration;
import com.priraro.core.api.ServiceLookupException;
import com.priraro.core.api.Services;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.inject.ServiceRank;
import com.priraro.inject.spi.InjectorAdvisor;
import com.priraro.inject.spi.ServiceCreator;
import com.priraro.reflection.visitor.ClassVisitor;
import com.priraro.reflection.visitor.ClassVisitorBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Qualifier;

/**
 * Class that inject things into other classes
 *
 */
@ServiceRank(4)
public class CoreInjector extends SimpleInjector {

  /**
   * Filled once by init in every constructor and only read afterwards, by getCandidateIPs.
   */
  private final Map<Class<?>, Reference<InjectionPointFactory>>
      annoToIPF;

  public CoreInjector(Services services) {
    super(services, null, null);
    annoToIPF = init(services);
  }

  public CoreInjector(Services services, ServiceCreator svcCreator) {
    super(services, svcCreator, null);
    annoToIPF = init(services);
  }

  public CoreInjector(Services services, ServiceCreator svcCreator,
      InjectorAdvisor advisor) {
    super(services, svcCreator, advisor);
    annoToIPF = init(services);
  }

  /** Builds the map from annotation type to injection point factory */
  protected static Map<Class<?>, Reference<InjectionPointFactory>> init(
      Services services) {
    // Every registered factory is looked up; its declared supported targets decide which
    // annotations it serves.
    final Map<Class<?>, Reference<InjectionPointFactory>> annoToIPF = new HashMap<>();
    NanoProviderHelper helper = NanoProviderHelper.getInstance();
    List<Reference<InjectionPointFactory>> ipfs
        = services.lookup(InjectionPointFactory.class);

    // build map between anno targets and injection point factories
    for (Reference<InjectionPointFactory> ipf : ipfs) {

      Set<Class<?>> supportedTargets = helper.supportedTargetsOf(ipf);
      // A factory that declares no supported targets is logged as invalid and skipped.
      if (supportedTargets.isEmpty()) {
        InjectionPoint.LAZY.LOG.unsupportedInjectionPointFactory(ipf);
        continue;
      }
      // annotation injections points
      for (Class<?> c : supportedTargets) {
        // Only annotation types become keys; any other target class is logged and ignored.
        if (c.isAnnotation()) {
          // check to make mapping is not already set
          Object prev = annoToIPF.get(c);
          // The first factory in lookup order wins an annotation. For example, if two factories
          // both claim @Inject, the first stays mapped and the second is logged as a duplicate.
          if (null != prev) {
            InjectionPoint.LAZY.LOG.duplicateInjectionPointFactory(c, prev, ipf);
            continue;
          }
          prev = annoToIPF.put(c, ipf);
          assert null == prev;
        } else
          InjectionPoint.LAZY.LOG.unsupportedInjectionPointFactory(ipf, c);
      }
    }

    // The fallback applies only when nothing at all was mapped. If factories exist but none claims
    // @Inject, @Inject members get no injection point through this map.
    if (annoToIPF.isEmpty())
      // ensure we support at least @Inject
      annoToIPF.put(Inject.class,
          new SimpleReference<InjectionPointFactory>(
              new CoreInjectionPointFactory()));
    return annoToIPF;
  }

  @Override
  public <T> T inject(Reference<?> regRef, T target) {
    // Constructor time is zero because the instance arrives already built.
    return inject(regRef, target, 0l);
  }

  protected <T> T inject(Reference<?> regRef, T target, long ctorTime) {
    // A null target returns null before any tracing or timing starts.
    if (null == target)
      return null;

    final long startAll = System.currentTimeMillis();
    Long endServiceCreator = null;
    Long endCandidateIps = null;
    Long endInject = null;
    // Every push is matched by the pop in the finally block, so early returns and thrown
    // exceptions also close the trace entry.
    TraceLog.push(regRef, target);
    try {

      // A non-null result means a service creator handled the target, and its result is returned
      // in place of the target.
      T t = svcCreator(regRef, target);
      endServiceCreator = System.currentTimeMillis();
      TimeCheck.recordElapsed("CoreInjector.svcCreator." + target,
          endServiceCreator - startAll);
      if (null != t) // delegated
        return t;

      if (Proxy.isProxyClass(target.getClass())) // proxies are not introspected
        return target;

      // look at every field and method
      Map<Member, InjectionPoint> candidates
          = getCandidateIPs(new SimpleReferenceWriteable(target), target.getClass());

      endCandidateIps = System.currentTimeMillis();
      TimeCheck.recordElapsed("CoreInjector.getCandidateIPs." + target,
          endCandidateIps - endServiceCreator);
      // Points are injected in the insertion order of the LinkedHashMap that getCandidateIPs
      // filled.
      for (Map.Entry<Member, InjectionPoint> entry
            : candidates.entrySet()) {
        
        InjectionPoint ip = entry.getValue();
        try {

          // endInject is overwritten after each success, so it ends up holding the time the last
          // point finished.
          ip.injectFrom(services, regRef, null);
          endInject = System.currentTimeMillis();

        } catch (Exception e) {
          // The trace is dumped before the failure is wrapped with the failing member; the
          // remaining points are not injected.
          TraceLog.dumpLog(true);
          throw new ServiceLookupException("failed to inject: "
              + entry.getKey(), e);
        }
      }

      // When there were no candidates, endInject stays null and no injection time is recorded.
      if (null != endInject)
        TimeCheck.recordElapsed("CoreInjector.injection." + target,
            endInject - endCandidateIps);

    } finally {
      // Phase stamps for phases never reached are passed as null.
      TraceLog.pop(regRef, target, startAll, ctorTime,
          endServiceCreator, endCandidateIps, endInject);
      TimeCheck.recordElapsed("CoreInjector." + target,
          System.currentTimeMillis() - startAll);
    }
    return target;
  }

  /**
   * If not already instantiated, then do so. If it has a constructor with an
   * {@link javax.inject.Inject} then perform constructor injection else
   * fall back on the super class injection.
   * 
   * @param regRef the registration of the service, may be null
   * @param ref to resolve with result
   * @param targetClass for which to instantiated or get an instance
   * @return null or the newly created instance
   */
  @Override
  public <T> T inject(Reference<?> regRef, SimpleReferenceWriteable<T> ref,
      Class<T> targetClass) {
    // A null or rejected class yields null without creating anything.
    if (null == targetClass || !accept(targetClass))
      return null;

    final long startAll = System.currentTimeMillis();
    try {
      T t = svcCreator(regRef, ref, targetClass);
      if (null != t) // delegated
        return t;

      {
        // look for constructor arguments with the @Inject
        Constructor<?> defCtor = null;
        // Only the first declared constructor carrying @Inject is used. getDeclaredConstructors
        // returns constructors in no specified order, so a class with several such constructors
        // may get any one of them.
        for (Constructor<?> ctor : targetClass.getDeclaredConstructors()) {
          Inject inject = ctor.getAnnotation(Inject.class);
          if (null != inject) {
            defCtor = ctor;
            break;
          }
        }
        if (null != defCtor) {
          assert null == regRef || null == ((Registration) Registration.class.cast(regRef)).softGet();
          // Arguments are resolved before the registration is checked for an existing instance, so
          // lookup failures surface even when that instance ends up reused.
          List<Object> params = getCtorInjections(defCtor);

          // instantiate the class
          T val = null == regRef
            ? null
            : (T) ((Registration) Registration.class.cast(regRef)).softGet();
          // A fresh instance then goes through member injection with its constructor time passed
          // on; an instance reused from the registration is returned without member injection.
          if (null == val) {
            try {

              // Making the constructor accessible allows private and package-private constructors
              // to be invoked.
              defCtor.setAccessible(true);
              val = (T) defCtor.newInstance(params.toArray());

            } catch (Exception e) {
              throw new PlatformRuntimeException("failed to instantiate: "
                  + defCtor, e);
            }
            // ref is filled before member injection, so it holds the instance even if injection
            // afterwards fails.
            if (null != ref)
              ref.set(val);

            // The elapsed time covers argument resolution plus construction and is reported as
            // ctorTime in the trace.
            return inject(regRef, val,
                System.currentTimeMillis() - startAll); // constructor time

          } else {
            if (null != ref)
              ref.set(val);
            return val;
          }
        }
        // process field and methods annotate with @Inject
        return super.inject(regRef, ref, targetClass);
      }

    } catch (Throwable t) {
      // A PlatformRuntimeException is rethrown as is. Any other Throwable, including errors and
      // assertion failures, is wrapped together with the registration.
      throw PlatformRuntimeException.class.isInstance(t)
          ? PlatformRuntimeException.class.cast(t)
          : new PlatformRuntimeException("problem during creation and/or injection of: "
              + regRef, t);
    }
  }

  protected List<Object> getCtorInjections(Constructor<?> ctor) {
    // options in constructor
    List<Object> params = new ArrayList<>();
    // Raw parameter classes and generic parameter types are read side by side by index i. The raw
    // class serves as member and description, and the generic type serves as the generic contract.
    Class<?>[] classTypes = ctor.getParameterTypes();
    int i = 0;
    for (java.lang.reflect.Type argType : ctor.getGenericParameterTypes()) {

      // look for annotation
      SimpleReferenceWriteable<String> nameRef = new SimpleReferenceWriteable<>();
      SimpleReferenceWriteable<List<String>> namePrefRef = new SimpleReferenceWriteable<>();
      SimpleReferenceWriteable<Set<String>> qualifiersRef = new SimpleReferenceWriteable<>();
      // Optional defaults to false; name, aliases and qualifiers stay null unless parse finds the
      // matching annotation.
      SimpleReferenceWriteable<Boolean> optionalRef = new SimpleReferenceWriteable<>(false);

      parse(ctor.getParameterAnnotations()[i],
          nameRef, namePrefRef, qualifiersRef, optionalRef);

      // now we perform injections
      Reference<Object> paramRef = new SimpleReferenceWriteable<>();
      Class<?> target = classTypes[i];
      try {
        InjectionPoint ip = InjectionPoint.create(
            (SimpleReferenceWriteable<?>) paramRef,
            target, target, // targetDesc <=> target
            null, argType,
            qualifiersRef.get(), nameRef.get(), namePrefRef.get(),
            optionalRef.get(), null);
        // A null injection point for a parameter fails the whole constructor.
        if (null == ip)
          throw new PlatformRuntimeException(argType + " for " + ctor
              + " was not available");
        ip.injectFrom(services, null, null);

      } catch (Exception e) {
        // Every failure, including the one above, is wrapped with the argument index; for example,
        // a failure on the second parameter reads "ctor arg[1]: " followed by its type.
        throw new PlatformRuntimeException("ctor arg[" + i + "]: " + argType, e);
      }

      // Whatever the point left in paramRef is passed on, so an unresolved optional argument
      // contributes that value, null unless the point set it.
      params.add(paramRef.get());
      i++;
    }
    return params;
  }

  /** Fill in the ref that are found in the set of annotations */
  protected void parse(Annotation[] annotations,
      SimpleReferenceWriteable<String> nameRef,
      SimpleReferenceWriteable<List<String>> namePrefRef,
      SimpleReferenceWriteable<Set<String>> qualifiersRef,
      SimpleReferenceWriteable<Boolean> optionalRef) {

    // process annotations
    for (Annotation an : annotations) {

      Class<? extends Annotation> anType = an.annotationType();
      if (javax.inject.Named.class == anType)
        nameRef.set(((Named) Named.class.cast(an)).value());

      else if (NamedAlias.class == anType) {
        // with aliases we create the namePref
        if (null == namePrefRef.get())
          namePrefRef.set(new ArrayList<>());
        // Aliases from each @NamedAlias accumulate into one list in the order the annotations
        // appear.
        String[] names = ((NamedAlias) NamedAlias.class.cast(an)).value();
        namePrefRef.get().addAll(Arrays.asList(names));

      } else if (Optional.class == anType)
        // the element is optional to find in the services
        optionalRef.set(true);

      else if (null != anType.getAnnotation(Qualifier.class)) {
        // new custom qualifier
        if (null == qualifiersRef.get())
          qualifiersRef.set(new LinkedHashSet<String>());
        // Any annotation meta-annotated with @Qualifier is recorded by its class name only, with
        // its members ignored; the LinkedHashSet keeps first-seen order.
        qualifiersRef.get().add(anType.getName());
      }
    }
  }

  /**
   * For the class and each superclass it reaches, with interfaces not visited, collects every
   * field and method carrying an annotation mapped in annoToIPF, paired with the InjectionPoint
   * its factory created. targetRef is handed to every point as the object to inject into.
   */
  @SuppressWarnings("unchecked")
  public <T> Map<Member, InjectionPoint> getCandidateIPs(
      final SimpleReferenceWriteable<T> targetRef, Class<?> targetClass) {
    final NanoProviderHelper helper
        = NanoProviderHelper.getInstance();
  
    // visitor to track all the candidate IPs
    final ClassVisitor<Map<Member, InjectionPoint>> injector
        = new ClassVisitor<Map<Member, InjectionPoint>>() {

      @Override
      public boolean visit(Map<Member, InjectionPoint> ctx,
          Class<?> clazz) {
        // A class rejected by accept contributes none of its members.
        if (!CoreInjector.this.accept(clazz)) // skip classes not accepted
          return false;

        // look at every field and method
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0, fieldCount = fields.length; i < fieldCount; i++) {
          Field member = fields[i];
          consider(ctx, member);
        }

        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0, methodCount = methods.length; i < methodCount; i++) {
          Method member = methods[i];
          consider(ctx, member);
        }

        return true; // go to super class
      }

      void consider(Map<Member, InjectionPoint> candidates,
          AnnotatedElement member) {

        // given this member is annotated then we need to use
        // InjectionPointFactory to create a InjectionPoint
        boolean gotIt = false;
        String name = null;
        List<String> namePref = null;
        Set<String> qualifers = null;
        boolean isOptional = false;

        // find out which InjectionPointFactories we have annotation
        for (Map.Entry<Class<?>, Reference<InjectionPointFactory>> e
            : annoToIPF.entrySet()) {
          // A member carrying several mapped annotations is offered to each matching factory.
          // Because the member is the map key, a later point replaces an earlier one, and HashMap
          // order decides which one remains.
          if (null != member.getAnnotation(e.getKey())) {

            // process opt annotations such as @Named, @Qualifiers etc.
            if (!gotIt) {
              // These values are read only once, on the first matching annotation, and reused for
              // every further factory.
              name = helper.simpleNameOf(member);
              namePref = helper.aliasNamesOf(member);
              qualifers = helper.qualifiersOf(member);
              isOptional = null != member.getAnnotation(Optional.class);

              gotIt = true;
            }

            // create the injection point
            InjectionPoint ip = e.getValue().get().create(
                targetRef, member,
                member, null, null, qualifers, name,
                namePref, isOptional, null);
            // A factory declines a member by returning null, which leaves the member out of the
            // candidates.
            if (null != ip)
              candidates.put((Member) member, ip);
          }
        }
      }
    };

    // Superclasses are walked, interfaces are skipped.
    final ClassVisitor<Map<Member, InjectionPoint>> visitor
        = new ClassVisitorBuilder<Map<Member, InjectionPoint>>()
          .interfaces(false)
          .superclasses(true)
          .visitor(injector)
          .build();

    // visit target and its super-classes
    Map<Member, InjectionPoint> candidates = new LinkedHashMap<Member, InjectionPoint>();
    visitor.visit(candidates, targetClass);
    return candidates;
  }
}
