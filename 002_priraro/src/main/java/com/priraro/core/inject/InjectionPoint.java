/*
 * Describes one injection site (a field, a single-parameter method, a class, or no target at all)
 * and performs injection into it. create builds an instance from the reflective target and, for
 * methods, applies the parameter annotations. injectFrom then asks the Services registry for
 * matching references, taking a preferred-name, list or single-service path, and hands the chosen
 * reference to doInject. doInject unwraps providers, contextual providers and references as the
 * point requires, and inject writes the result into the field, calls the method, or stores it in
 * componentTargetRef. In diagnostic mode the chosen reference goes into an out reference, and
 * failures are returned instead of thrown.
 */
package com.priraro.core.inject;

import com.priraro.common.FilteredList;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.config.common.NanoProviderHelper;
import com.priraro.core.AbstractServices;
import com.priraro.core.PicoServices;
import com.priraro.core.ServiceMesh;
import com.priraro.core.api.ServiceLookup;
import com.priraro.core.api.ServiceLookupException;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.Dynamic;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.inject.spi.InjectionPointContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Provider;

/**
 * Represents an injection point (e.g. a {@link java.lang.reflect.Field} or
 * a {@link java.lang.reflect.Method} parameter).
 */
public class InjectionPoint implements InjectionPointContext {

  /**
   * Holds the component instance whose field or method receives the service; for null or Class
   * targets, the service itself is stored into this reference instead.
   */
  protected final SimpleReferenceWriteable componentTargetRef;

  /**
   * A Field, a Method with one parameter, a Class, or null, as accepted by create; inject and
   * MethodIP.inject cast it according to that kind.
   */
  protected final Object target;

  /**
   * Extra description; toString appends it only when it is a different object from target.
   */
  protected final Object targetDesc;

  /**
   * Raw contract class; for list points it becomes the raw element type, e.g. Provider for
   * List<Provider<Foo>>.
   */
  protected final Type contractNeeded;

  /**
   * Full generic type; for list points it is the element type such as Provider<Foo>, or
   * Reference.class when there is no target.
   */
  protected final Type genericContractNeeded;

  /**
   * Lazily filled cache for getTargetContractClassNeeded; null until first asked.
   */
  protected SimpleReference<Class<?>> targetType;

  protected final Set<String> qualifiersNeeded;

  protected final String name;

  /**
   * Name aliases that injectFrom tries in order when no explicit name is set.
   */
  protected final List<String> namePreferred;

  protected final boolean isOptional;

  protected final boolean isDynamic;

  protected final boolean isList;

  /**
   * Null means not computed yet; isReference fills it on its first call and returns it afterwards.
   */
  protected Boolean isRef;

  /**
   * Holder class, so the log messages are fetched only when a log call is first made, not when
   * InjectionPoint loads.
   */
  protected static final class LAZY {
    protected static final LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
  }

  protected InjectionPoint(SimpleReferenceWriteable<?> componentTargetRef,
      Object target,
      Object targetDesc,
      Type contractNeeded,
      Type genericContractNeeded,
      Set<String> qualifiersNeeded,
      String name,
      List<String> namePreferred,
      boolean isOptional,
      boolean isDynamic,
      Boolean isRef) {
    this.componentTargetRef = componentTargetRef;
    this.target = target;
    this.targetDesc = targetDesc;
    // target must already be assigned here, because isList and the two helpers below branch on
    // whether it is null.
    this.isList = isList(genericContractNeeded, contractNeeded);
    if (isList) {
      this.genericContractNeeded = genericContractNeeded(genericContractNeeded);
      this.contractNeeded = contractNeeded(genericContractNeeded);
    } else {
      this.genericContractNeeded = genericContractNeeded;
      this.contractNeeded = contractNeeded;
    }
    this.qualifiersNeeded = qualifiersNeeded;
    this.name = name;
    this.namePreferred = namePreferred;
    this.isOptional = isOptional;
    this.isDynamic = isDynamic;
    this.isRef = isRef;
  }

  /**
   * Treats the contract as a list only if it is a List class; with a target, both the list and its
   * element type must be parameterized. Example: List<Provider<Foo>> gives true, List<Foo> gives
   * false because Foo is a plain class, and raw List gives false. Without a target, any List
   * contract counts.
   */
  protected boolean isList(Type genericContractNeeded, Type contractNeeded) {
    if (null != contractNeeded && List.class.isAssignableFrom((Class<?>) contractNeeded)) {
      if (null != target) {
        if (!(genericContractNeeded instanceof ParameterizedType)) {
          return false;
        }
        Type listType = ((ParameterizedType) genericContractNeeded).getActualTypeArguments()[0];
        if (!(listType instanceof ParameterizedType)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the element type of the parameterized list, e.g. Provider<Foo> from
   * List<Provider<Foo>>; without a target it is Reference.class. Only called after isList has
   * confirmed that the cast holds.
   */
  protected Type genericContractNeeded(Type genericContractNeeded) {
    if (null == target) {
      return Reference.class;
    }
    Type listType = ((ParameterizedType) genericContractNeeded).getActualTypeArguments()[0];
    return listType;
  }

  /**
   * For targets, returns the raw element type, e.g. Provider for List<Provider<Foo>>; without a
   * target, returns whatever generic type was passed in.
   */
  protected Type contractNeeded(Type genericContractNeeded) {
    if (null == target) {
      return genericContractNeeded;
    }
    ParameterizedType listType = (ParameterizedType) ((ParameterizedType)genericContractNeeded).getActualTypeArguments()[0];
    Type type = listType.getRawType();
    return type; // NOTE: type arguments of the parameterized element type are ignored
  }

  @Override
  public String toString() {
    // Builds the declaring class's simple name, a dot and the member name, then " of type " and
    // the key from contract, name and qualifiers, followed by flags, aliases and the description
    // when it differs from target.
    StringBuilder sb = new StringBuilder();
    if (null != target) {
      if (target instanceof Member) {
        Member m = (Member) target;
        sb.append(m.getDeclaringClass().getSimpleName());
        sb.append(".");
        sb.append(m.getName());
      } else {
        sb.append(target);
      }
    }
    if (sb.length() > 0) {
      sb.append(" of type ");
    }
    sb.append(AbstractServices.toKey(getGenericContractNeeded().toString(), getName(), getQualifiersNeeded()));
    if (isOptional()) {
      sb.append("; @Optional");
    }
    if (isDynamic()) {
      sb.append("; @Dynamic");
    }
    if (!getPreferredNames().isEmpty()) {
      sb.append("; nameAliases=");
      sb.append(getPreferredNames());
    }
    if (null != targetDesc && target != targetDesc) {
      sb.append("; desc=");
      sb.append(targetDesc);
    }
    return sb.toString();
  }

  /**
   * Chooses the kind of injection point from target, and fills a null contract or generic contract
   * from the field or the method's only parameter. A case that is not accepted, such as a method
   * without exactly one parameter or a contract that is an array or parameterized type, falls
   * through to the log call and returns null.
   */
  public static <T> InjectionPoint create(final SimpleReferenceWriteable<T> componentTargetRef,
      final Object target,
      Object targetDesc,
      Type contractNeeded,
      Type genericContractNeeded,
      Set<String> qualifiersNeeded,
      String name,
      List<String> namePreferred,
      boolean isOptional,
      boolean isDynamic,
      Boolean isRef) {
    if (null == target) {
      // Without a target nothing else can supply the contract, so the caller must pass it.
      assert null != contractNeeded;
      if (isValidIP(contractNeeded)) {
        return new InjectionPoint(componentTargetRef, null, targetDesc, contractNeeded, genericContractNeeded, qualifiersNeeded, name, namePreferred, isOptional, isDynamic, isRef);
      }
    } else if (Field.class.isInstance(target)) {
      contractNeeded = null == contractNeeded ? ((Field) target).getType() : contractNeeded;
      genericContractNeeded = null == genericContractNeeded ? ((Field) target).getGenericType() : genericContractNeeded;
      if (isValidIP(contractNeeded)) {
        return new InjectionPoint(componentTargetRef, target, targetDesc, contractNeeded, genericContractNeeded, qualifiersNeeded, name, namePreferred, isOptional, isDynamic, isRef);
      }
    } else if (target instanceof Method) {
      final Method method = (Method) target;
      if (1 == method.getParameterTypes().length) {
        contractNeeded = null == contractNeeded ? method.getParameterTypes()[0] : contractNeeded;
        genericContractNeeded = null == genericContractNeeded ? method.getGenericParameterTypes()[0] : genericContractNeeded;
        // Parameter annotations can override the passed name, aliases and flags; they only ever
        // set values, so a missing annotation never clears optional or dynamic.
        Annotation[] annotations = method.getParameterAnnotations()[0];
        if (annotations.length > 0) {
          NanoProviderHelper helper = NanoProviderHelper.getInstance();
          NamedAlias namedAlias = helper.getAnnotation(NamedAlias.class, annotations);
          List<String> namedPrefOverride = helper.aliasNamesOf(namedAlias);
          // Aliases from the annotation replace namePreferred only when they are non-empty.
          if (null != namedPrefOverride && !namedPrefOverride.isEmpty()) {
            namePreferred = namedPrefOverride;
          }
          Named named = helper.getAnnotation(Named.class, annotations);
          String nameOverride = null == named ? null : helper.simpleNameOf(named);
          if (null != nameOverride) {
            name = nameOverride;
          }
          Optional optionalOverride = helper.getAnnotation(Optional.class, annotations);
          if (null != optionalOverride) {
            isOptional = true;
          }
          Dynamic dynamicOverride = helper.getAnnotation(Dynamic.class, annotations);
          if (null != dynamicOverride) {
            isDynamic = true;
          }
        }
        if (isValidIP(contractNeeded)) {
          return new MethodIP(componentTargetRef, method, targetDesc, contractNeeded, genericContractNeeded, qualifiersNeeded,
              name, namePreferred, isOptional, isDynamic, isRef);
        }
      }
    } else if (target instanceof Class) {
      contractNeeded = null == contractNeeded ? (Class<?>) target : contractNeeded;
      // A class target skips the isValidIP check; the anonymous subclass overrides inject because
      // the base inject would cast target to Field.
      return new InjectionPoint(componentTargetRef, target, targetDesc, contractNeeded, genericContractNeeded, qualifiersNeeded, name, namePreferred, isOptional, isDynamic, isRef) {
        @Override
        protected void inject(Object service) {
          this.componentTargetRef.set(service);
        }
      };
    }
    LAZY.LOG.unsupportedInjectionPoint(target);
    return null;
  }

  /**
   * Accepts only non-array Class objects, so ParameterizedType, wildcard and generic array types
   * are rejected.
   */
  public static boolean isValidIP(Type type) {
    if (!(type instanceof Class)) {
      return false;
    }
    Class<?> c = (Class<?>) type;
    return !c.isArray();
  }

  /**
   * Using supplied services resolve and inject the prescribed service.
   * If injecteeRef is non-null (diagnostic mode) the selected reference is stored
   * there instead of being injected, and any failure is returned rather than thrown.
   * Returns null when nothing went wrong.
   */
  public Exception injectFrom(Services services, Reference<?> regRef, SimpleReferenceWriteable<Object> injecteeRef) {
    // The lookup list exists only in diagnostic mode; when it is null, lookup and doInject record
    // nothing.
    final boolean diagMode = null != injecteeRef;
    List<ServiceLookup> lookups = null;
    if (diagMode) {
      injecteeRef.set(null);
      lookups = new LinkedList<>();
    }
    // isReference may replace the contract with the Provider's type argument and set a raw
    // delegate class when that argument is not a Class; if isRef was already cached, both keep
    // their initial values.
    SimpleReferenceWriteable<Type> contractNeededRef = new SimpleReferenceWriteable<>(contractNeeded);
    SimpleReferenceWriteable<Class<?>> delegateRef = new SimpleReferenceWriteable<>();
    boolean isRef = isReference(contractNeededRef, delegateRef);
    Type contractNeeded = contractNeededRef.get();
    Class<?> delegate = delegateRef.get();
    // Alias path, only for non-list points with no explicit name. A real reference ends the loop,
    // while reserved ones (null type) are gathered as fallbacks.
    if (!isList && null == name && null != namePreferred && !namePreferred.isEmpty()) {
      boolean gotOne = false;
      List<Reference<?>> options = null;
      for (Iterator<String> namePref = namePreferred.iterator(); namePref.hasNext();) {
        String name = namePref.next();
        // expect success only on the last attempt!
        boolean expectSuccess = !namePref.hasNext() && !isOptional && !isRef;
        // Reservation is allowed only for reference points, and desperate is passed only for the
        // last alias; with expectSuccess set, selectOrReserve throws on that last attempt instead
        // of returning null.
        Reference<?> ref = selectOrReserve(lookups, services, (Class) contractNeeded, qualifiersNeeded, name, expectSuccess, isRef, isRef, !namePref.hasNext(), regRef);
        if (null == ref) {
          continue;
        }
        if (null == ref.getType()) {
          // reserved
          if (null == options) {
            options = new ArrayList<>();
          }
          options.add(ref);
          continue;
        }
        // got a real ref
        if (null == injecteeRef) {
          doInject(lookups, services, ref, isRef, contractNeeded);
        } else {
          injecteeRef.set(ref);
        }
        gotOne = true;
        break;
      }
      // With no real reference, a required point fails unless something was reserved. One
      // reservation is used directly, and several are combined into a
      // DisjunctiveCompositeReference. An optional point with nothing at all injects nothing.
      if (!gotOne) {
        if (!isOptional && null == options) {
          PlatformRuntimeException e = services.wasExpectedToBeFound(contractNeeded.toString(), qualifiersNeeded, namePreferred.toString(), lookups, null);
          if (null == injecteeRef) {
            throw e;
          }
          return e;
        }
        if (null != options) {
          Reference<?> ref;
          if (1 == options.size()) {
            ref = options.get(0);
          } else {
            ref = new DisjunctiveCompositeReference<>((List) options);
          }
          if (null == injecteeRef) {
            doInject(lookups, services, ref, isRef, contractNeeded);
          } else {
            injecteeRef.set(ref);
          }
        }
      }
      return null;
    }

    // List path. For List<Provider<Config<Bar>>>, isReference turns the element contract into
    // Config<Bar>; this is split into raw Config and argument Bar, and only references whose
    // provider configuration matches Bar are kept.
    if (isList) {
      List<Reference<Object>> refList = null;
      Exception e = null;
      // Exceptions thrown inside this try, including those thrown below, land in the catch and are
      // rerouted: an optional point logs and swallows them, and a required one rethrows or returns
      // them.
      try {
        Class<?> paramContractNeeded;
        final Class<?> rawContractNeeded;
        if (contractNeeded instanceof ParameterizedType) {
          ParameterizedType pt = (ParameterizedType) contractNeeded;
          if (pt.getActualTypeArguments().length != 1) {
            IllegalStateException e1 = new IllegalStateException("only supports one-arg, parameterized class types");
            if (null == injecteeRef) {
              throw e1;
            }
            return e1;
          }
          paramContractNeeded = Class.class.cast(pt.getActualTypeArguments()[0]);
          rawContractNeeded = (Class<?>) pt.getRawType();
          NanoProviderHelper.getInstance().assertIsProviderConfiguration(rawContractNeeded);
        } else {
          rawContractNeeded = (Class<?>) contractNeeded;
          paramContractNeeded = null;
        }
        // resolve the lookup unless the injection point is dynamic
        refList = lookup(lookups, services, rawContractNeeded, qualifiersNeeded, name, namePreferred, !isDynamic);
        // The lookup above is resolved unless the point is dynamic, and it passes the preferred
        // names along.
        if (null != paramContractNeeded) {
          refList = filter(refList, paramContractNeeded);
        } else if (refList.isEmpty() && java.lang.ref.Reference.class.isAssignableFrom(rawContractNeeded)) {
          refList = null;
          PlatformRuntimeException e1 = services.wasExpectedToBeFound(rawContractNeeded.getName(), qualifiersNeeded, namePreferred.toString(), lookups, null);
          if (null == injecteeRef) {
            throw e1;
          }
          return e1;
        }
      } catch (Exception e1) {
        e = e1;
      }
      // refList is null only when an exception was caught; for a required point, a non-platform
      // exception becomes a ServiceLookupException that carries the recorded lookups.
      if (null == refList) {
        if (isOptional) {
          if (null != e) {
            LAZY.LOG.swallowingOptionalInjectionFailure(e, this);
          }
          return null;
        } else {
          PlatformRuntimeException e1 = (e instanceof PlatformRuntimeException) ? (PlatformRuntimeException) e : new ServiceLookupException(e.getMessage(), e, lookups);
          if (null == injecteeRef) {
            throw e1;
          }
          return e1;
        }
      }
      if (null == injecteeRef) {
        doInject(lookups, services, refList, isRef, contractNeeded);
      } else {
        injecteeRef.set(refList);
      }
      return null;
    }
    // A non-Class contract here is a type argument such as List<Foo> from Provider<List<Foo>>, so
    // the raw delegate List is looked up instead.
    if (!Class.class.isInstance(contractNeeded)) {
      contractNeeded = delegate;
    }
    Reference<?> ref = null;
    Exception e = null;
    try {
      // Required value points expect success, so selectOrReserve throws rather than returning
      // null; reference points may get a reserved registration instead. The catch keeps the
      // exception for the handling below.
      ref = selectOrReserve(lookups, services, Class.class.cast(contractNeeded), qualifiersNeeded, name, (!isOptional && !isRef), isRef, isRef, true, regRef);
    } catch (Exception e1) {
      e = e1;
    }
    if (null == ref) {
      if (isOptional) {
        if (null != e) {
          LAZY.LOG.swallowingOptionalInjectionFailure(e, this);
        }
        return null;
      } else {
        RuntimeException e1 = null == e ? services.wasExpectedToBeFound(contractNeeded.toString(), qualifiersNeeded, name, lookups, null)
                : (e instanceof RuntimeException ? (RuntimeException) e : new ServiceLookupException(e.getMessage(), e, lookups));
        if (null == injecteeRef) {
          throw e1;
        }
        return e1;
      }
    }
    // A dynamic service may be injected only through a Provider or Reference, so a value point
    // that selected one fails, or injects nothing when optional.
    if (!isRef && services.getServiceInfo(ref).isDynamic()) {
      if (isOptional) {
        if (null != e) {
          LAZY.LOG.swallowingOptionalInjectionFailure(e, this);
        }
        return null;
      } else {
        PlatformRuntimeException e1 = new ServiceLookupException("dynamic injection points can only accept "
                + Provider.class.getName() + " or " + Reference.class.getName() + " injection: " + ref.getType(), lookups);
        if (null == injecteeRef) {
          throw e1;
        }
        return e1;
      }
    }

    // Failures while unwrapping or writing are reported as not found, with the failure as cause,
    // or are logged for optional points.
    if (null == injecteeRef) {
      try {
        doInject(lookups, services, ref, isRef, contractNeeded);
      } catch (Exception e2) {
        if (!isOptional) {
          throw services.wasExpectedToBeFound(getTypeName(contractNeeded), qualifiersNeeded, name, lookups, e2);
        } else {
          LAZY.LOG.swallowingOptionalInjectionFailure(e2, this);
        }
      }
    } else {
      injecteeRef.set(ref);
    }
    return null;
  }

  /**
   * Returns a FilteredList over refList whose filter keeps only references that NanoProviderHelper
   * reports as a provider configuration for the given class.
   */
  protected List<Reference<Object>> filter(List<Reference<Object>> refList, final Class<?> rawContractNeeded) {
    FilteredList<Reference<Object>> result = new FilteredList<>(refList, new FilteredList.Filter<Reference<Object>>() {
      @Override
      public boolean accept(Reference<Object> ref) {
        if (NanoProviderHelper.getInstance().isProviderConfiguration(ref, rawContractNeeded)) {
          return true;
        }
        return false;
      }
    });
    return result;
  }

  /**
   * Selects the service that follows regRef in the lookup (or the first one), falling back
   * to contextual providers. When nothing is found and a reference is injected, a reserved
   * registration may be returned instead.
   *
   * @param isRef
   *          true, if a {@link Reference} to the service is injected and not the service itself.
   */
  protected Reference<?> selectOrReserve(List<ServiceLookup> lookups,
          Services services,
          Class clazz,
          Set<String> qualifiers,
          String name,
          boolean expectSuccess,
          boolean isRef,
          boolean allowReserve,
          boolean desperate,
          Reference<?> regRef) {
    Reference<?> result = null;
    // unresolved lookup
    List<Reference<Object>> lookup = lookup(lookups, services, clazz, qualifiers, name, namePreferred, false);
    // Records the size before contextual providers run, so the reservation step can tell whether
    // the lookup list has grown since.
    final int startSz = lookup.size();
    // Picks the entry after regRef, so calls made with the previous pick walk the list. For [A, B,
    // C], regRef B yields C, regRef C yields nothing and falls back to contextual providers, and
    // an absent regRef yields A.
    int pos = lookup.indexOf(regRef);
    if (pos >= 0) {
      if (pos + 1 < lookup.size()) {
        result = lookup.get(pos + 1);
      }
    } else if (!lookup.isEmpty()) {
      result = lookup.get(0);
    }
    if (null == result) {
      // fall back to contextual providers
      result = selectContextualProviders(lookups, services, clazz, qualifiers, name, desperate);
    }
    if (expectSuccess && null == result) {
      throw services.wasExpectedToBeFound(clazz.getName(), qualifiers, name, lookups, null);
    }
    // Reservation happens only while the lookup is still empty, registering under the contract's
    // class name; callers treat a reference with null type as reserved. If the list has grown
    // instead, the search runs once more with reservation off.
    if (null == result && isRef && allowReserve) {
      // injected as a reference, so instantiation can be postponed by reserving a registration
      allowReserve = lookup.isEmpty();
      if (allowReserve) {
        assert services instanceof ServicesWriteable;
        result = ((ServicesWriteable) services).register(null, name, null, Collections.singleton(clazz.getName()), null, true, null, false, false);
      } else if (lookup.size() > startSz) {
        result = selectOrReserve(lookups, services, clazz, qualifiers, name, expectSuccess, isRef, allowReserve, desperate, regRef);
      }
    }
    return result;
  }

  /**
   * Records the query in the diagnostic list when one exists; resolve chooses lookupAndResolve,
   * which also receives the preferred names, over a plain lookup by contract, qualifiers and name.
   */
  protected List<Reference<Object>> lookup(List<ServiceLookup> lookups, Services services, Class clazz, Set<String> qualifiers, String name, List<String> namePrefs, boolean resolve) {
    if (null != lookups) {
      lookups.add(new ServiceLookup(clazz, qualifiers, name));
    }
    List<Reference<Object>> lookup;
    if (resolve) {
      lookup = services.lookupAndResolve(clazz, qualifiers, name, namePrefs);
    } else {
      lookup = services.lookup(clazz, qualifiers, name);
    }
    return lookup;
  }

  /**
   * Selects a {@link ContextualProvider} able to supply the needed service for this injection point.
   */
  protected Reference<?> selectContextualProviders(List<ServiceLookup> lookups,
          Services services,
          Class<?> clazz,
          Set<String> qualifiers,
          String name,
          boolean desperate) {
    // Passes this point as the context, so contextual providers see its contract, names and flags;
    // the optional and desperate flags are passed through.
    return AbstractServices.handleContextualProvider(lookups, services, this, qualifiers, name,
        isOptional, clazz, true, desperate);
  }

  /**
   * Turns the selected object into what the point accepts, then injects it. Value points call a
   * Provider, and call a second Provider it returns; reference points keep the Reference, or wrap
   * a provider reference so it resolves lazily. A null input does nothing, and a null result fails
   * unless the point is optional.
   */
  protected void doInject(List<ServiceLookup> lookups, Services services, Object service, boolean isRef, Type contractNeeded) {
    if (null != service) {
      if (!isRef) {
        if (service instanceof Provider) {
          Provider provider = (Provider) service;
          service = provider.get();
          if (service instanceof Provider) {
            if (service instanceof ContextualProvider) {
              String named = NanoProviderHelper.getInstance().simpleNameOf(service);
              // The provider is asked with this point's own context when its name equals name,
              // when it is unnamed but a name is set, or when there are no aliases. Otherwise a
              // matching alias becomes the context name, or an unnamed provider is tried with each
              // alias. A named provider matching no alias is injected itself.
              if (null != named && named.equals(name) || null == named && null != name
                  || null == namePreferred || namePreferred.isEmpty()) {
                if (null != lookups) {
                  lookups.add(new ServiceLookup(provider, (ContextualProvider) service, this));
                }
                service = ((ContextualProvider) service).get(this);
              } else if (null != named && namePreferred.contains(named)) {
                final ContextualReferenceImpl<?> ctx
                        = new ContextualReferenceImpl<>(contractNeeded, qualifiersNeeded, named, isOptional, isDynamic, componentTargetRef);
                if (null != lookups) {
                  lookups.add(new ServiceLookup(provider, (Provider) ContextualProvider.class.cast(service), ctx));
                }
                service = ((ContextualProvider) service).get(ctx);
              } else if (null == named) {
                // The first alias whose context yields non-null wins; if none does, the value
                // becomes null and fails below unless the point is optional.
                boolean gotOne = false;
                for (String nameAlias : namePreferred) {
                  final ContextualReferenceImpl<?> ctx
                          = new ContextualReferenceImpl<>(contractNeeded, qualifiersNeeded, nameAlias, isOptional, isDynamic, componentTargetRef);
                  if (null != lookups) {
                    lookups.add(new ServiceLookup(provider, (ContextualProvider) service, ctx));
                  }
                  Object s = ((ContextualProvider) service).get(ctx);
                  if (null != s) {
                    service = s;
                    gotOne = true;
                    break;
                  }
                }
                if (!gotOne) {
                  service = null;
                }
              }
            } else {
              Provider<?> serviceProvider = (Provider<?>) service;
              service = serviceProvider.get();
              // If the inner provider's value does not fit the contract class, the inner provider
              // itself is injected instead.
              if (null != service && !((Class<?>) contractNeeded).isAssignableFrom(service.getClass())) {
                service = serviceProvider;
              }
            }
          }
        }
      } else if (service instanceof Reference) {
        Class<?> type = ((Reference) service).getType();
        // A reserved reference from selectOrReserve has no type yet and is injected unchanged.
        if (null == type) {
          // must be reserved
          assert isRef;
        } else if (Provider.class.isAssignableFrom(type)) {
          // Reference.getType returns the class of the provider, not the provided instance.
          Class<?> contractNeededClass = (Class<?>) contractNeeded;
          if (contractNeededClass.isAssignableFrom(type)) {
            // exactly what we want! Now, check if we have a provider injection point
            if (((Class<?>) Class.class.cast(this.contractNeeded)).isAssignableFrom(type)) {
              if (null != lookups) {
                lookups.add(new ServiceLookup((Provider) service, (Provider) service, null));
              }
              service = ((Reference) service).get();
            }
          } else if (isRef) {
            // a reference is injected whose type does not match the referenced provider,
            // so wrap it in a reference that resolves the provider lazily
            if (!contractNeededClass.isAssignableFrom(((Reference) service).getType())) // type mismatch
            {
              // On its first get, the wrapper fetches the provider from the wrapped reference and
              // initializes it through PicoServices, logging any failure. It then asks the
              // provider for the value, passing this point as context when the provider is
              // contextual. The value is cached unless the point is dynamic, so dynamic points
              // resolve again on every get.
              service = new SimpleReference<Object>(service) {
                // Volatile, so a value cached by one thread is seen by others; resolution itself
                // is not synchronized.
                volatile Object resolved;

                @Override
                public Object get() {
                  if (null != resolved) {
                    return resolved;
                  }
                  Object serviceOrProvider = ((Reference) super.get()).get();
                  try {
                    // initialize the underlying service before resolving it
                    ((PicoServices) services).initialize(serviceOrProvider);
                  } catch (Exception e) {
                    LAZY.LOG.swallowing(e, this);
                  }
                  if (serviceOrProvider instanceof ContextualProvider) {
                    serviceOrProvider = ((ContextualProvider) serviceOrProvider).get(InjectionPoint.this);
                  } else {
                    serviceOrProvider = ((Provider) serviceOrProvider).get();
                  }
                  if (!InjectionPoint.this.isDynamic()) {
                    resolved = serviceOrProvider;
                  }
                  return serviceOrProvider;
                }

                // Reports the point's target contract class rather than the provider class of the
                // wrapped reference.
                @Override
                public Class<?> getType() {
                  return InjectionPoint.this.getTargetContractClassNeeded();
                }
              };
            }
          } else {
            service = ((Reference) service).get();
            if (service instanceof Provider) {
              if (service instanceof ContextualProvider) {
                if (null != lookups) {
                  lookups.add(new ServiceLookup((Provider) service, (Provider) service, this));
                }
                service = ((ContextualProvider) service).getProvider(this);
              } else {
                if (null != lookups) {
                  lookups.add(new ServiceLookup((Provider) service, (Provider) service, null));
                }
                service = ((Provider) service).get();
                service = new SimpleReference<Object>(service);
              }
            }
          }
        }
      }
      if (null == service) {
        if (!isOptional) {
          // getName(namePreferred) puts the first alias into the error message.
          throw services.wasExpectedToBeFound(getTypeName(contractNeeded), qualifiersNeeded, getName(namePreferred), lookups, null);
        }
      } else {
        LAZY.LOG.injecting(componentTargetRef, service);
        inject(service);
      }
    }
  }

  /**
   * First alias, or null when there are none; used only for error messages.
   */
  private String getName(List<String> namePreferred) {
    return null != namePreferred && !namePreferred.isEmpty() ? namePreferred.get(0) : null;
  }

  private String getTypeName(Type contractNeeded) {
    // Class contracts print by binary name, other types by their toString.
    return (contractNeeded instanceof Class) ? ((Class<?>) contractNeeded).getName() : contractNeeded.toString();
  }

  /**
   * Null-target points store the service into componentTargetRef; otherwise target must be a
   * Field, since method and class targets override this method. The value passes through filter
   * before the reflective write into the component instance.
   */
  protected void inject(Object service) {
    assert null != service;
    assert null != componentTargetRef;
    if (null == target) {
      componentTargetRef.set(service);
    } else {
      Field field = (Field) target;
      field.setAccessible(true);
      service = filter(service);
      try {
        field.set(componentTargetRef.get(), service);
      } catch (Exception e) {
        throw new PlatformRuntimeException("failed during injection of " + field + " with " + service, e);
      }
    }
  }

  /**
   * Example: a point typed with a concrete class that receives a ServiceMesh gets
   * getWrappedDelegate(null) instead, while interface-typed points keep the mesh. A missing
   * delegate is an error.
   */
  protected Object filter(Object service) {
    // Only injection points of concrete classes get the wrapped delegate instead of the service mesh.
    if (contractNeeded instanceof Class && !((Class<?>) contractNeeded).isInterface() && service instanceof ServiceMesh) {
      Object delegate = ((ServiceMesh) service).getWrappedDelegate(null);
      if (null == delegate) {
        throw new PlatformRuntimeException("unable to get delegate implementation for: " + service);
      }
      assert !Proxy.isProxyClass(delegate.getClass());
      service = delegate;
    }
    return service;
  }

  /** Subclass handles Method injection. */
  public static class MethodIP extends InjectionPoint {

    public MethodIP(SimpleReferenceWriteable<?> componentTargetRef, Member target, Object targetDesc, Type contractNeeded, Type genericContractNeeded,
            Set<String> qualifiersNeeded, String name, List<String> namePreferred, boolean isOptional, boolean isDynamic, Boolean isRef) {
      super(componentTargetRef, target, targetDesc, contractNeeded, genericContractNeeded, qualifiersNeeded, name, namePreferred,
              isOptional, isDynamic, isRef);
    }

    /**
     * Calls the single-parameter method on the component instance with the filtered service,
     * wrapping any reflective failure.
     */
    @Override
    public void inject(Object service) {
      assert null != service;
      assert null != componentTargetRef;
      final Method method = (Method) target;
      method.setAccessible(true);
      service = filter(service);
      try {
        Object target = componentTargetRef.get();
        method.invoke(target, service);
      } catch (Exception e) {
        throw new PlatformRuntimeException("failed during injection of " + this.target + " with " + service, e);
      }
    }
  }

  @Override
  public SimpleReferenceWriteable<?> getComponentTargetRef() {
    return componentTargetRef;
  }

  @Override
  public Object getTarget() {
    return target;
  }

  @Override
  public Type getContractNeeded() {
    return contractNeeded;
  }

  @Override
  public Type getGenericContractNeeded() {
    return genericContractNeeded;
  }

  @Override
  public Class<?> getTargetContractClassNeeded() {
    // Computed on the first call and cached; the cache is not synchronized, so concurrent first
    // calls may each compute it.
    if (null == targetType) {
      targetType = ContextualReferenceImpl.toTargetType(getContractNeeded(), getGenericContractNeeded());
    }
    return targetType.get();
  }

  @Override
  public Set<String> getQualifiersNeeded() {
    return qualifiersNeeded;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<String> getPreferredNames() {
    // Never returns null, so toString and callers can test isEmpty directly.
    return null == namePreferred ? Collections.EMPTY_LIST : namePreferred;
  }

  @Override
  public boolean isOptional() {
    return isOptional;
  }

  @Override
  public boolean isDynamic() {
    return isDynamic;
  }

  @Override
  public boolean isList() {
    return isList;
  }

  @Override
  public boolean isReference() {
    // Computes and caches isRef without unwrapping the contract; later injectFrom calls then get
    // the cached value and skip filling the out parameters.
    return isReference(null, null);
  }

  @Override
  public String getDescription() {
    return toString();
  }

  // NOTE: contractNeededRef and classDelegateRef are out parameters
  public boolean isReference(SimpleReferenceWriteable<Type> contractNeededRef, SimpleReferenceWriteable<Class<?>> classDelegateRef) {
    if (null != this.isRef) {
      return this.isRef;
    }
    Type contractNeeded = this.contractNeeded;
    boolean isRef = Provider.class.isAssignableFrom((Class<?>) contractNeeded);
    if (isRef && null != target) {
      if (!(this.genericContractNeeded instanceof ParameterizedType)) {
        Class<?> needed = (Class<?>) contractNeeded;
        Class<?> targetIp = (target instanceof Field) ? ((Field) target).getType() : null;
        targetIp = (null != targetIp) ? targetIp : ((target instanceof Method) ? ((Method) target).getParameterTypes()[0] : null);
        if (null == targetIp || !needed.isAssignableFrom(targetIp)) {
          throw new PlatformRuntimeException("unknown reference type: " + genericContractNeeded);
        }
        isRef = false;
      }
      if (isRef && null != classDelegateRef) {
        ParameterizedType pt = (ParameterizedType) this.genericContractNeeded;
        contractNeeded = pt.getActualTypeArguments()[0];
        contractNeededRef.set(contractNeeded);
        if (!(contractNeeded instanceof Class) && !Collection.class.isAssignableFrom((Class<?>) this.contractNeeded)) {
          Class<?> delegate = null;
          if (ParameterizedType.class.isInstance(contractNeeded)) {
            delegate = (Class<?>) ((ParameterizedType) contractNeeded).getRawType();
          } else {
            delegate = (Class<?>) this.contractNeeded;
          }
          classDelegateRef.set(delegate);
        }

      }
    }
    // Cached even when computed without out parameters, so the unwrapping above is not repeated.
    this.isRef = isRef;
    return isRef;
  }
}
