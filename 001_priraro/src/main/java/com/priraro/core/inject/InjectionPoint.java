/*
 * Describes one place a service is injected into (a field, a one-parameter method, a class or a
 * bare reference) and resolves and delivers the service for it. create picks the variant from the
 * target's reflective kind and fills in the contract types. injectFrom then looks the contract up
 * in Services, choosing among preferred names, list element types or a single match. It either
 * injects the result through doInject and inject, or, when given an injectee reference, only
 * records the choice and returns any error instead of throwing. isReference decides once whether
 * the point wants a Provider-style reference and caches that answer in isRef, which the later
 * steps read.
 */
package com.priraro.core.inject;

import com.priraro.common.FilteredList;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.config.common.NanoProviderHelper;
import com.priraro.core.AbstractServices;
import com.priraro.core.ServiceMesh;
import com.priraro.core.api.ServiceLookup;
import com.priraro.core.api.ServiceLookupException;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.spi.InjectionPointContext;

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

import javax.inject.Provider;

/**
 * Literal field or method injection points.
 */
public class InjectionPoint implements InjectionPointContext {

  /**
   * For Field and Method targets, get() supplies the component instance the service is written
   * into; for a null or Class target, the service itself is stored here with set().
   */
  protected final SimpleReferenceWriteable componentTargetRef;
  /**
   * A Field, a Method (handled by MethodIP) or a Class as chosen by create, or null when the
   * service goes straight into componentTargetRef.
   */
  protected final Object target;
  /**
   * Extra description that toString shows only when it is not the same object as target.
   */
  protected final Object targetDesc;
  /**
   * For list points, this and the next field describe the list element, not the List; a field
   * List<Reference<Foo>> keeps Reference<Foo> as the generic contract and Reference as the raw
   * one.
   */
  protected final Type contractNeeded;
  protected final Type genericContractNeeded;
  protected final Set<String> qualifiersNeeded;
  protected final String name;
  /**
   * Aliases that injectFrom tries in order when name is null.
   */
  protected final List<String> namePreferred;
  protected final boolean isOptional;
  protected final boolean isList;
  /**
   * Null means not yet decided; isReference computes the answer once and stores it here, and every
   * later call returns the stored value.
   */
  protected Boolean isRef;

  /**
   * Holder class, so the log messages object is created only when a message is first logged,
   * through Java's on-demand class initialization.
   */
  protected final static class LAZY {
    protected final static LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
  }

  /**
   * A null isRef leaves the reference decision to isReference; callers normally come through
   * create, which fills in missing contract types from the target.
   */
  protected InjectionPoint(SimpleReferenceWriteable<?> componentTargetRef, Object target, Object targetDesc, Type contractNeeded, Type genericContractNeeded, Set<String> qualifiersNeeded, String name, List<String> namePreferred, boolean isOptional, Boolean isRef) {
    this.componentTargetRef = componentTargetRef;
    this.target = target;
    this.targetDesc = targetDesc;
    // target must already be assigned here, because isList, genericContractNeeded and
    // contractNeeded all branch on it.
    this.isList = isList(genericContractNeeded, contractNeeded);
    if (isList) {
      // Optimize List<Reference<T>>: only care about T. Also optimize List<T>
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
    this.isRef = isRef;
  }

  /**
   * With no target, any List contract counts. With a target, the element type must itself be
   * parameterized, so List<Reference<Foo>> is a list point while List<Foo> and a raw List are
   * treated as a single service. A non-null contractNeeded must be a Class.
   */
  protected boolean isList(Type genericContractNeeded, Type contractNeeded) {
    if (null != contractNeeded && List.class.isAssignableFrom((Class<?>) contractNeeded)) {
      if (null != target) {
        if (!(ParameterizedType.class.isInstance(genericContractNeeded))) {
          return false;
        }
        Type listType = ((ParameterizedType) ParameterizedType.class.cast(genericContractNeeded)).getActualTypeArguments()[0];
        if (!ParameterizedType.class.isInstance(listType)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Element type of a list point: Reference.class when there is no target, otherwise the list's
   * single type argument.
   */
  protected Type genericContractNeeded(Type genericContractNeeded) {
    if (null == target) {
      return Reference.class;
    }
    Type listType = ((ParameterizedType) ParameterizedType.class.cast(genericContractNeeded)).getActualTypeArguments()[0];
    return listType;
  }

  /**
   * Raw element class of a list point, e.g. Reference for List<Reference<Foo>>; with no target,
   * the given type is returned unchanged.
   */
  protected Type contractNeeded(Type genericContractNeeded) {
    if (null == target) {
      return genericContractNeeded;
    }
    ParameterizedType pt = ParameterizedType.class.cast(genericContractNeeded);
    ParameterizedType listType = (ParameterizedType) ParameterizedType.class.cast(pt.getActualTypeArguments()[0]);
    Type type = listType.getRawType();
    return type;
  }

  @Override
  public String toString() {
    // Builds "Owner.member of type <key>", followed by optional "; @Optional", ";
    // nameAliases=[...]" and "; desc=..." parts, where the key comes from AbstractServices.toKey.
    StringBuilder sb = new StringBuilder();
    if (null != target) {
      if (Member.class.isInstance(target)) {
        Member m = Member.class.cast(target);
        sb.append(m.getDeclaringClass().getSimpleName());
        sb.append(".");
        sb.append(m.getName());
      } else {
        sb.append(target);
      }
    }
    // The " of type " separator is added only after a target label, so a targetless point starts
    // with the key.
    if (sb.length() > 0) {
      sb.append(" of type ");
    }
    sb.append(AbstractServices.toKey(getGenericContractNeeded().toString(), getName(), getQualifiersNeeded()));
    if (isOptional())
      sb.append("; @Optional");
    if (null != getPreferredNames() && !getPreferredNames().isEmpty()) {
      sb.append("; nameAliases=");
      sb.append(this.getPreferredNames());
    }
    if (null != targetDesc && target != targetDesc) {
      sb.append("; desc=");
      sb.append(targetDesc);
    }
    return sb.toString();
  }

  /**
   * Fills a null contractNeeded or genericContractNeeded from the field type, the sole method
   * parameter or the class itself. Arrays, non-Class contracts, methods without exactly one
   * parameter and unknown target kinds are logged and yield null, so callers must handle a null
   * result.
   */
  public static <T> InjectionPoint create(SimpleReferenceWriteable<T> componentTargetRef, Object target, Object targetDesc, Type contractNeeded, Type genericContractNeeded, Set<String> qualifiersNeeded, String name, List<String> namePreferred, boolean isOptional, Boolean isRef) {
    if (null == target) {
      // A targetless point has nothing to derive a contract from, so the caller must supply one.
      assert null != contractNeeded;
      if (isValidIP(contractNeeded)) {
        return new InjectionPoint(componentTargetRef, null, targetDesc, contractNeeded, genericContractNeeded, qualifiersNeeded, name, namePreferred, isOptional, isRef);
      }
    } else if (Field.class.isInstance(target)) {
      contractNeeded = null == contractNeeded ? ((Field) Field.class.cast(target)).getType() : contractNeeded;
      genericContractNeeded = null == genericContractNeeded ? ((Field) Field.class.cast(target)).getGenericType() : genericContractNeeded;
      if (isValidIP(contractNeeded)) {
        return new InjectionPoint(componentTargetRef, target, targetDesc, contractNeeded, genericContractNeeded, qualifiersNeeded, name, namePreferred, isOptional, isRef);
      }
    } else if (Method.class.isInstance(target)) {
      Method method = (Method) Method.class.cast(target);
      // Only single-argument methods can receive the service; others fall through to the
      // unsupported log.
      if (1 == method.getParameterTypes().length) {
        contractNeeded = null == contractNeeded ? method.getParameterTypes()[0] : contractNeeded;
        genericContractNeeded = null == genericContractNeeded ? method.getGenericParameterTypes()[0] : genericContractNeeded;
        if (isValidIP(contractNeeded)) {
          return new MethodIP(componentTargetRef, method, targetDesc, contractNeeded, genericContractNeeded, qualifiersNeeded, name, namePreferred, isOptional, isRef);
        }
      }
    } else if (Class.class.isInstance(target)) {
      // Class targets skip isValidIP and get an anonymous subclass whose inject stores the service
      // in componentTargetRef instead of writing a member.
      contractNeeded = null == contractNeeded ? Class.class.cast(target) : contractNeeded;
      return new InjectionPoint(componentTargetRef, target, targetDesc, contractNeeded, genericContractNeeded, qualifiersNeeded, name, namePreferred, isOptional, isRef) {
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
   * Accepts only plain non-array classes: Foo.class passes, while Foo[].class or a
   * ParameterizedType such as List<Foo> fails.
   */
  public static boolean isValidIP(Type type) {
    if (!Class.class.isInstance(type)) {
      return false;
    }
    Class<?> c = Class.class.cast(type);
    return !c.isArray();
  }

  /**
   * With a null injecteeRef, this injects and throws on failure. With a non-null one it runs in
   * diagnostic mode: it only stores the chosen reference or list in injecteeRef, records each
   * lookup, and returns the error instead of throwing. A null return means success or a skipped
   * optional point.
   */
  public Exception injectFrom(Services services, Reference<?> regRef, SimpleReferenceWriteable<Object> injecteeRef) {

    final boolean diagMode = null != injecteeRef;
    List<ServiceLookup> lookups = null;
    if (diagMode) {
      // Cleared first so that a failed resolution leaves null rather than an earlier result.
      injecteeRef.set(null);
      lookups = new LinkedList<ServiceLookup>();
    }

    /*
     * First, determine if this is a Reference and the type of the delegate...
     */
    SimpleReferenceWriteable<Type> contractNeededRef = new SimpleReferenceWriteable<Type>(this.contractNeeded);
    SimpleReferenceWriteable<Class<?>> delegateRef = new SimpleReferenceWriteable<Class<?>>();
    // May narrow contractNeeded to the Provider's type argument and set a raw delegate class; when
    // isRef was already decided, both keep their initial values, the declared contract and a null
    // delegate.
    boolean isRef = isReference(contractNeededRef, delegateRef);
    Type contractNeeded = contractNeededRef.get();
    Class<?> delegate = delegateRef.get();

    /*
     * Name multiplex...
     */
    if (null == this.name && null != namePreferred && !namePreferred.isEmpty()) {
      boolean gotOne = false;
      List<Reference<?>> options = null;
      for (Iterator<String> namePref = namePreferred.iterator(); namePref.hasNext();) {
        String name = namePref.next();
        // Only the last alias of a mandatory, non-reference point makes selectOrReserve throw, so
        // earlier misses just move on. The last alias also turns on desperate contextual lookup,
        // and reservation is allowed only for reference points.
        boolean expectSuccess = !namePref.hasNext() && !this.isOptional && !isRef;
        Reference<?> ref = selectOrReserve(lookups, services, Class.class.cast(contractNeeded), qualifiersNeeded, name, expectSuccess, isRef, isRef, !namePref.hasNext(), regRef);
        if (null == ref) {
          continue;
        } else if (null == ref.getType()) {
          if (null == options) {
            options = new ArrayList<Reference<?>>();
          }
          options.add(ref);
          continue;
        } else {
          if (null == injecteeRef) {
            doInject(lookups, services, ref, isRef, contractNeeded);
          } else {
            injecteeRef.set(ref);
          }
          gotOne = true;
          break;
        }
      }
      // If no alias resolved, this fails unless the point is optional or options exist. One option
      // is used directly; several, e.g. two typeless references from aliases [a, b], are combined
      // into a DisjunctiveCompositeReference.
      if (!gotOne) {
        if (!this.isOptional && null == options) {
          PlatformRuntimeException e = services.wasExpectedToBeFound(contractNeeded.toString(), qualifiersNeeded, namePreferred.toString(), lookups);
          if (null == injecteeRef) {
            throw e;
          }
          return e;
        } else if (null != options) {
          Reference<?> ref;
          if (1 == options.size()) {
            ref = options.get(0);
          } else {
            ref = new DisjunctiveCompositeReference(options);
          }
          if (null == injecteeRef) {
            doInject(lookups, services, ref, isRef, contractNeeded);
            return null;
          }
          injecteeRef.set(ref);
          return null;
        }
      }
      return null;
    }

    /*
     * Handle list pattern
     */
    if (isList) {
      List<Reference<Object>> refList = null;
      Exception e = null;
      try {
        Class<?> paramContractNeeded;
        Class<?> rawContractNeeded;
        if (ParameterizedType.class.isInstance(contractNeeded)) {
          ParameterizedType pt = (ParameterizedType) ParameterizedType.class.cast(contractNeeded);
          // The throws here and at the Reference check below are caught by the catch that follows,
          // so an optional point only logs them and a mandatory one rethrows or wraps them.
          if (pt.getActualTypeArguments().length != 1) {
            IllegalStateException ise = new IllegalStateException("only supports one-arg, parameterized class types");
            if (null == injecteeRef) {
              throw ise;
            }
            return ise;
          }
          paramContractNeeded = Class.class.cast(pt.getActualTypeArguments()[0]);
          rawContractNeeded = Class.class.cast(pt.getRawType());
          NanoProviderHelper.getInstance().assertIsProviderConfiguration(rawContractNeeded);
        } else {
          rawContractNeeded = Class.class.cast(contractNeeded);
          paramContractNeeded = null;
        }
        refList = lookup(lookups, services, rawContractNeeded, qualifiersNeeded, name);
        if (null != paramContractNeeded) {
          refList = filter(refList, paramContractNeeded);
        } else if (refList.isEmpty() && java.lang.ref.Reference.class.isAssignableFrom(rawContractNeeded)) {
          refList = null;
          PlatformRuntimeException ise = services.wasExpectedToBeFound(" --- verify Reference type ---" + contractNeeded.toString(), qualifiersNeeded, namePreferred.toString(), lookups);
          if (null == injecteeRef) {
            throw ise;
          }
          return ise;
        }
      } catch (Exception ee) {
        e = ee;
      }
      if (null == refList) {
        if (isOptional) {
          if (null != e) {
            LAZY.LOG.swallowingOptionalInjectionFailure(e, this);
          }
          return null;
        }
        // Platform exceptions pass through unchanged; anything else is wrapped together with the
        // recorded lookups.
        PlatformRuntimeException ie = PlatformRuntimeException.class.isInstance(e) ? (PlatformRuntimeException) PlatformRuntimeException.class.cast(e) : new ServiceLookupException(e.getMessage(), e, lookups);
        if (null == injecteeRef) {
          throw ie;
        }
        return ie;
      }
      if (null == injecteeRef) {
        doInject(lookups, services, refList, isRef, contractNeeded);
        return null;
      }
      injecteeRef.set(refList);
      return null;
    }

    /*
     * Handle nominal use-cases.
     */
    if (!Class.class.isInstance(contractNeeded)) {
      contractNeeded = delegate;
    }
    Reference<?> ref = null;
    Exception e = null;
    try {
      // On a miss, mandatory non-reference points make selectOrReserve throw, while reference
      // points may get a reserved registration; desperate is always on when there is a single
      // name.
      ref = selectOrReserve(lookups, services, Class.class.cast(contractNeeded), qualifiersNeeded, this.name, !this.isOptional && !isRef, isRef, isRef, true, regRef);
    } catch (Exception ee) {
      e = ee;
    }
    if (null == ref) {
      if (isOptional) {
        if (null != e) {
          LAZY.LOG.swallowingOptionalInjectionFailure(e, this);
        }
        return null;
      }
      // A miss without an exception gets a not-found error, a runtime exception is rethrown as is,
      // and a checked one is wrapped with the recorded lookups.
      RuntimeException ie = null == e ? services.wasExpectedToBeFound(contractNeeded.toString(), qualifiersNeeded, this.name, lookups) : ( RuntimeException.class.isInstance(e) ? (RuntimeException) RuntimeException.class.cast(e) : new ServiceLookupException(e.getMessage(), e, lookups));
      if (null == injecteeRef) {
        throw ie;
      }
      return ie;
    }
    /*
     * Dynamic services can only be injected through a Provider or Reference.
     */
    if (!isRef && services.getServiceInfo(ref).isDynamic()) {
      if (isOptional) {
        if (null != e) {
          LAZY.LOG.swallowingOptionalInjectionFailure(e, this);
        }
        return null;
      }
      PlatformRuntimeException ie = new ServiceLookupException("dynamic injection points can only accept "+Provider.class.getName() +" or " + Reference.class.getName() + " injection: " + ref.getType(), lookups);
      if (null == injecteeRef) {
        throw ie;
      }
      return ie;
    }
    if (null == injecteeRef) {
      try {
        doInject(lookups, services, ref, isRef, contractNeeded);
      } catch (Exception ee) {
        // Delivery failures are reported as not found with the original exception attached as the
        // cause, or are only logged for optional points.
        if (!isOptional) {
          throw (RuntimeException) services.wasExpectedToBeFound(contractNeeded.toString(), qualifiersNeeded, this.name, lookups).initCause(ee);
        } else {
          LAZY.LOG.swallowingOptionalInjectionFailure(ee, this);
        }
      }
    } else {
      injecteeRef.set(ref);
    }
    return null;
  }

  /**
   * Wraps the list in a FilteredList that keeps only references NanoProviderHelper reports as
   * provider configurations for the given class.
   */
  protected List<Reference<Object>> filter(List<Reference<Object>> refList, final Class<?> rawContractNeeded) {
    FilteredList<Reference<Object>> result = new FilteredList<Reference<Object>>(refList, new FilteredList.Filter<Reference<Object>>() {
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
   * If regRef is in the lookup result, the entry after it is taken: with [A, R, B] and regRef R
   * the answer is B, and with [A, R] there is none. Otherwise the first entry is taken. Misses
   * fall back to contextual providers and then throw when expectSuccess is set.
   */
  protected Reference<?> selectOrReserve(List<ServiceLookup> lookups, Services services, Class clazz, Set<String> qualifiers, String name, boolean expectSuccess, boolean isRef, boolean allowReserve, boolean desperate, Reference<?> regRef) {
    Reference<?> result = null;
    List<Reference<Object>> lookup = lookup(lookups, services, clazz, qualifiers, name);
    // The starting size is kept so the reserve step can tell whether the list grew while this call
    // ran.
    final int startSz = lookup.size();
    int pos = lookup.indexOf(regRef);
    if (pos >= 0) {
      if (pos + 1 < lookup.size()) {
        result = lookup.get(pos + 1);
      }
    } else if (!lookup.isEmpty()) {
      result = lookup.get(0);
    }
    if (null == result) {
      result = selectContextualProviders(lookups, services, clazz, qualifiers, name, desperate);
    }
    if (expectSuccess && null == result) {
      throw services.wasExpectedToBeFound(clazz.getName(), qualifiers, name, lookups);
    }
    // A reservation is registered only when the lookup found nothing at all. When matches existed
    // but none was chosen, allowReserve becomes false, so the retry on a grown list can only
    // select.
    if (null == result && isRef && allowReserve) {
      allowReserve = lookup.isEmpty();
      if (allowReserve) {
        assert ServicesWriteable.class.isInstance(services);
        // Needs a ServicesWriteable; the registration carries only the name and the class name as
        // its contract.
        result = ServicesWriteable.class.cast(services).register(null, name, null, Collections.singleton(clazz.getName()), null, true, null, false, false);
      } else if (lookup.size() > startSz) {
        // Entries were added since the lookup began; start over.
        result = selectOrReserve(lookups, services, clazz, qualifiers, name, expectSuccess, isRef, allowReserve, desperate, regRef);
      }
    }
    return result;
  }

  /**
   * In diagnostic mode, each query is appended before it runs, so error reports list every lookup
   * in the order it was made.
   */
  protected List<Reference<Object>> lookup(List<ServiceLookup> lookups, Services services, Class clazz, Set<String> qualifiers, String name) {
    if (null != lookups) {
      lookups.add(new ServiceLookup(clazz, qualifiers, name));
    }
    List<Reference<Object>> lookup = services.lookup(clazz, qualifiers, name);
    return lookup;
  }

  /**
   * Passes this point as the context so that a contextual provider can tailor its result to it.
   */
  protected Reference<?> selectContextualProviders(List<ServiceLookup> lookups, Services services, Class<?> clazz, Set<String> qualifiers, String name, boolean desperate) {
    return AbstractServices.handleContextualProvider(lookups, services, this, qualifiers, name, isOptional, clazz, true, desperate);
  }

  /**
   * Unwraps service to what the target expects and then injects it; a null service does nothing.
   * Non-reference points call a Provider once and resolve a second provider if one is returned.
   * Reference points unwrap a SimpleReference only as far as the contract needs. A null result
   * fails unless the point is optional.
   */
  protected void doInject(List<ServiceLookup> lookups, Services services, Object service, boolean isRef, Type contractNeeded) {

    if (null != service) {
      if (!isRef) {
        if (Provider.class.isInstance(service)) {
          Provider provider = Provider.class.cast(service);
          service = provider.get();
          if (Provider.class.isInstance(service)) {
            if (ContextualProvider.class.isInstance(service)) {
              String named = NanoProviderHelper.getInstance().simpleNameOf(service);
              // The point itself is the context when the provider's name equals name, when the
              // provider is unnamed but the point has a name, or when there are no preferred
              // names.
              if ((null != named && named.equals(name)) || (null == named && null != name) || null == namePreferred || namePreferred.isEmpty()) {
                if (null != lookups) {
                  lookups.add(new ServiceLookup(provider, ContextualProvider.class.cast(service), this));
                }
                service = ContextualProvider.class.cast(service).get(this);
              } else if (null != named && namePreferred.contains(named)) {
                ContextualReferenceImpl<?> ctx = new ContextualReferenceImpl(contractNeeded, qualifiersNeeded, named, isOptional, componentTargetRef);
                if (null != lookups) {
                  lookups.add(new ServiceLookup(provider, ContextualProvider.class.cast(service), ctx));
                }
                service = ContextualProvider.class.cast(service).get(ctx);
              } else if (null == named) {
                boolean gotOne = false;
                for (String nameAlias : namePreferred) {
                  ContextualReferenceImpl<?> ctx = new ContextualReferenceImpl(contractNeeded, qualifiersNeeded, nameAlias, isOptional, componentTargetRef);
                  if (null != lookups) {
                    lookups.add(new ServiceLookup(provider, ContextualProvider.class.cast(service), ctx));
                  }
                  Object s = ContextualProvider.class.cast(service).get(ctx);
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
              service = Provider.class.cast(service).get();
            }
          }
        }
      } else if (SimpleReference.class.isInstance(service)) {
        Class<?> type = ((SimpleReference<?>) SimpleReference.class.cast(service)).getType();
        if (null == type) {
          assert isRef;
          // a reserved reference without a resolved type; nothing to unwrap
        } else if (Provider.class.isAssignableFrom(type)) {
          Class<?> contractNeededClass = Class.class.cast(contractNeeded);
          if (contractNeededClass.isAssignableFrom(type)) {
            if (Class.class.cast(this.contractNeeded).isAssignableFrom(type)) {
              if (null != lookups) {
                lookups.add(new ServiceLookup(Provider.class.cast(service), Provider.class.cast(service), null));
              }
              service = ((SimpleReference<?>) SimpleReference.class.cast(service)).get();
            }
          } else {
            // When the contract does not accept the provider type, the referenced object is
            // fetched; a contextual provider is then asked for a provider tailored to this point.
            service = ((SimpleReference<?>) SimpleReference.class.cast(service)).get();
            if (Provider.class.isInstance(service)) {
              if (ContextualProvider.class.isInstance(service)) {
                if (null != lookups) {
                  lookups.add(new ServiceLookup(Provider.class.cast(service), Provider.class.cast(service), this));
                }
                service = ContextualProvider.class.cast(service).getProvider(this);
              } else {
                if (null != lookups) {
                  lookups.add(new ServiceLookup(Provider.class.cast(service), Provider.class.cast(service), null));
                }
                service = Provider.class.cast(service).get();
                // Wrapping keeps the injected value a reference, as a reference point expects.
                service = new SimpleReference<Object>(service);
              }
            }
          }
        }
      }
      if (null == service) {
        if (!this.isOptional) {
          throw services.wasExpectedToBeFound(contractNeeded.toString(), qualifiersNeeded, namePreferred.toString(), lookups);
        }
      } else {
        LAZY.LOG.injecting(componentTargetRef.get(), service);
        inject(service);
      }
    }
  }

  /**
   * With no target, the service goes into componentTargetRef; otherwise target must be a Field,
   * which is set on the component instance after the proxy check in filter. MethodIP and the Class
   * variant from create override this method.
   */
  protected void inject(Object service) {
    assert null != service;
    assert null != componentTargetRef;
    if (null == target) {
      componentTargetRef.set(service);
    } else {
      Field field = (Field) Field.class.cast(target);
      field.setAccessible(true);
      service = filter(service);
      try {
        field.set(componentTargetRef.get(), service);
      } catch (Exception e) {
        throw new PlatformRuntimeException(e);
      }
    }
  }

  /**
   * Interface contracts and non-mesh services pass through unchanged; a concrete class contract
   * gets the mesh's wrapped delegate, and a missing delegate is an error.
   */
  protected Object filter(Object service) {
    // If we are injecting a class (not an interface) and the service is a proxy then inject a delegate instead...
    if (Class.class.isInstance(contractNeeded) && !Class.class.cast(contractNeeded).isInterface()) {
      if (ServiceMesh.class.isInstance(service)) {
        Object delegate = ServiceMesh.class.cast(service).getWrappedDelegate(null);
        if (null == delegate) {
          throw new PlatformRuntimeException("unable to get delegate implementation for: " + service);
        }
        assert !Proxy.isProxyClass(delegate.getClass());
        service = delegate;
      }
    }
    return service;
  }

  /**
   * Calls the single-parameter method on the component instance in componentTargetRef, after the
   * same proxy check as field injection; reflection failures are wrapped with the method named in
   * the message.
   */
  public static class MethodIP extends InjectionPoint {
    public MethodIP(SimpleReferenceWriteable<?> componentTargetRef, Member target, Object targetDesc, Type contractNeeded, Type genericContractNeeded, Set<String> qualifiersNeeded, String name, List<String> namePreferred, boolean isOptional, Boolean isRef) {
      super(componentTargetRef, target, targetDesc, contractNeeded, genericContractNeeded, qualifiersNeeded, name, namePreferred, isOptional, isRef);
    }

    @Override
    public void inject(Object service) {
      assert null != service;
      assert null != componentTargetRef;
      Method method = (Method) Method.class.cast(this.target);
      method.setAccessible(true);
      service = filter(service);
      try {
        Object target = componentTargetRef.get();
        method.invoke(target, service);
      } catch (Exception e) {
        throw new PlatformRuntimeException("failed during injection of " + this.target, e);
      }
    }
  }

  @Override
  public SimpleReferenceWriteable<?> getComponentTargetRef() {
    return this.componentTargetRef;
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
    return this.genericContractNeeded;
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
    return namePreferred;
  }

  @Override
  public boolean isOptional() {
    return isOptional;
  }

  @Override
  public boolean isList() {
    return isList;
  }

  @Override
  public boolean isReference() {
    // Caches the decision without narrowing, so a later injectFrom sees the cached value and keeps
    // the declared contract.
    return isReference(null, null);
  }

  @Override
  public String getDescription() {
    return toString();
  }

  /**
   * A declared Provider-type contract marks a reference. For a member whose generic type is not
   * parameterized, the member's type must be assignable to the contract, and the point is then
   * treated as a plain value; otherwise it is an error. With classDelegateRef set,
   * contractNeededRef must be non-null and receives the first type argument, e.g. Foo for
   * Provider<Foo>.
   */
  public boolean isReference(SimpleReferenceWriteable<Type> contractNeededRef, SimpleReferenceWriteable<Class<?>> classDelegateRef) {
    if (null != this.isRef) {
      return this.isRef.booleanValue();
    }
    Type contractNeeded = this.contractNeeded;
    boolean isRef = Provider.class.isAssignableFrom(Class.class.cast(contractNeeded));
    if (isRef && null != target) {
      if (!ParameterizedType.class.isInstance(genericContractNeeded)) {
        // We've got some work to do...is this a valid Provider|Reference injection point?
        Class<?> needed = Class.class.cast(contractNeeded);
        Class<?> targetIp = Field.class.isInstance(target) ? ((Field) Field.class.cast(target)).getType() : null;
        // For a method, its return type is what gets checked.
        targetIp = null != targetIp ? targetIp : (Method.class.isInstance(target) ? ((Method) Method.class.cast(target)).getReturnType() : null);
        if (null == targetIp || !needed.isAssignableFrom(targetIp)) {
          throw new PlatformRuntimeException("unknown reference type: " + genericContractNeeded);
        } else {
          isRef = false;
        }
      }
      if (isRef && null != classDelegateRef) {
        ParameterizedType pt = ParameterizedType.class.cast(genericContractNeeded);
        contractNeeded = pt.getActualTypeArguments()[0];
        contractNeededRef.set(contractNeeded);
        // A parameterized argument such as Foo<Bar> yields the raw Foo as the delegate; any other
        // non-class argument falls back to the declared contract class. Collection contracts get
        // no delegate.
        if (!Class.class.isInstance(contractNeeded) && !Collection.class.isAssignableFrom(Class.class.cast(this.contractNeeded))) {
          /*
           * Convert to a resolution that Services can understand...
           */
          Class<?> delegate = null;
          if (ParameterizedType.class.isInstance(contractNeeded)) {
            delegate = Class.class.cast(ParameterizedType.class.cast(contractNeeded).getRawType());
          } else {
            delegate = Class.class.cast(this.contractNeeded);
          }
          classDelegateRef.set(delegate);
        }
      }
    }
    // Stored even when computed here, so narrowing into the refs happens only on the first call.
    this.isRef = isRef;
    return isRef;
  }
}
