/*
 * Builds and injects objects, first through an injector that a ServiceCreator supplies for the
 * target, and otherwise by calling the class's no-arg constructor reflectively. The constructor
 * fills in a missing ServiceCreator or InjectorAdvisor from the Environment's system providers.
 * Injecting an existing instance goes through the delegate only, and the instance comes back
 * unchanged when the delegate yields nothing. Creating by class first asks the advisor whether the
 * class is accepted, then tries the delegate fast path, then instantiates and injects the new
 * object.
 */
package com.priraro.core.inject;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.config.common.Environment;
import com.priraro.config.spi.SystemProvider;
import com.priraro.core.api.Injector;
import com.priraro.core.api.Services;
import com.priraro.inject.ServiceRank;
import com.priraro.inject.spi.InjectorAdvisor;
import com.priraro.inject.spi.ServiceCreator;

import java.lang.reflect.Constructor;

@ServiceRank(3)
public class SimpleInjector implements Injector {
    // members
    protected final Services services;
    /**
     * May hold null; every delegate path checks for this and then returns null.
     */
    protected final ServiceCreator svcCreator;
    /**
     * When null, every class is accepted.
     */
    protected final InjectorAdvisor advisor;
    
    // ctors
    public SimpleInjector(Services services) {
        // Passing nulls makes the other constructor take both collaborators from the Environment.
        this(services, null, null);
    }
    
    public SimpleInjector(Services services, ServiceCreator svcCreator, InjectorAdvisor advisor) {
        this.services = services;
        // A null argument falls back to the Environment lookup; the methods below check the field
        // for null either way.
        this.svcCreator = null == svcCreator ? fromEnv(ServiceCreator.class) : svcCreator;
        this.advisor = null == advisor ? fromEnv(InjectorAdvisor.class) : advisor;
    }
    
    protected static <T extends SystemProvider> T fromEnv(Class<T> sysProviderClazz) {
        return Environment.getInstance().getSystemProvider(sysProviderClazz, false);
    }
    
    // impl: Injector
    @Override
    public <T> T inject(T target) {
        return inject(null, target);
    }
    
    @Override
    public <T> T inject(Reference<?> regRef, T target) {
        // A null target returns null without asking any delegate.
        if(null == target) {
            return null;
        }
        T t = svcCreator(regRef, target);
        // A null result from the delegate means it did not handle the target, so the caller gets
        // its own object back.
        return null == t ? target : t;
    }
    
    /**
     * Picks the delegate from the target instance. Any exception from the delegate, runtime ones
     * included, is wrapped with the target in the message. Returns null when there is no creator
     * or no delegate.
     */
    protected <T> T svcCreator(Reference<?> regRef, T target) {
        if(null != svcCreator) {
            Injector delegateInjector = svcCreator.getInjector(services, target);
            if(null != delegateInjector) {
                try {
                    T result = delegateInjector.inject(regRef, target);
                    if(null == result) {
                        return null;
                    }
                    return result;
                }
                catch(Exception e) {
                    throw new PlatformRuntimeException("failed to inject: " + target, e);
                }
            }
        }
        return null;
    }
    
    /**
     * Picks the delegate from the class rather than an instance, and lets its exceptions propagate
     * unwrapped.
     */
    protected <T> T svcCreator(Reference<?> regRef, SimpleReferenceWriteable<T> ref, Class<T> targetClass) {
        if(null != svcCreator) {
            // find the delegate injector based on the registration target class
            Injector delegateInjector = svcCreator.getInjector(services, targetClass);
            if(null != delegateInjector) {
                T result = delegateInjector.inject(regRef, ref, targetClass);
                if(null != result) {
                    return result;
                }
            }
        }
        return null;
    }
    
    @Override
    @SuppressWarnings({"unchecked"})
    public <T> T inject(Reference<?> regRef, SimpleReferenceWriteable<T> ref, Class<T> targetClass) {
        // A null class or one the advisor rejects skips creation entirely and returns null.
        if(null != targetClass && accept(targetClass)) {
            // optimize: first we'll check if the servicecreator fast-path is able to inject
            T t = svcCreator(regRef, ref, targetClass);
            if(null != t) {
                return t;
            }
            // find the no-arg constructor (incl. private)
            Constructor<?> defCtor = null;
            try {
                // A null parameter array asks for the no-arg constructor, private ones included.
                // Any failure leaves defCtor null and ends in the exception below.
                defCtor = targetClass.getDeclaredConstructor((Class<?>[])null);
            }
            catch(Exception e) {
                // ignore
            }
            if(null != defCtor) {
                // create the target instance
                T target = null;
                try {
                    // Needed so non-public constructors can be invoked.
                    defCtor.setAccessible(true);
                    target = (T)defCtor.newInstance((Object[])null);
                }
                catch(Exception e) {
                    // Runtime exceptions pass through unchanged; checked ones, such as
                    // InvocationTargetException, are wrapped with the class name.
                    throw e instanceof RuntimeException ? 
                            (RuntimeException)e : new PlatformRuntimeException("new instance failed for: " + targetClass, e);
                }
                if(null != target) {
                    // The holder receives the instance before injection, so it is already set even
                    // if injection then throws.
                    if(null != ref) {
                        ref.set(target);
                    }
                    // inject the instance
                    try {
                        // May return an object produced by the delegate instead of target.
                        return inject(regRef, target);
                    }
                    catch(Exception e) {
                        throw e instanceof RuntimeException ? 
                                (RuntimeException)e : new PlatformRuntimeException("injection failed for: " + targetClass, e);
                    }
                }
            }
            throw new PlatformRuntimeException("no appropriate constructor for: " + targetClass);
        }
        return null;
    }
    
    protected boolean accept(Class<?> clazz) {
        // No advisor means every class is accepted.
        return null == advisor ? 
                true : advisor.accept(clazz);
    }
}
