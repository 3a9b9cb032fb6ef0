/*
 * Defines the control surface of a services container, which is also lockable and resetable. It
 * covers self-registration in a primitive and a full form, running injection, and bulk
 * post-construct, pre-destroy and close. It also covers internal lookup by class, replacing
 * instances or registrations, simple activation of a class, name-keyed service references, default
 * preferences and service mesh templates.
 */
package com.priraro.core.spi;

import com.priraro.common.MVMap;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Resetable;
import com.priraro.core.Registration;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.ServicesLockable;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ServicesControlTemplate extends ServicesLockable, Resetable {
    void registerPrimitiveSelf(LifecycleServices lifecycle, Set<String> namedServices);
    
    void registerFullSelf();
    
    void handleInjection();
    
    void postConstructAll();
    
    void preDestroyAll();
    
    void closeAll();
    
    <T> List<Reference<T>> internalLookup(Class<T> clazz, boolean findAll);
    
    void replace(Object previousInstance, Reference<? extends Object> currentRegistration, Object newInstance);
    
    Registration<?> optionallyReplaceRegistration(Registration<?> currentRegistration, Registration<?> initiatingRegistration);
    
    <T> T simpleActivate(Class<T> target);
    
    boolean alreadyLookedUp(Reference<?> targetReference);
    
    MVMap<String, Reference<?>> getServicesByTypeAndName();
    
    boolean setDefaultPreferences(Preferences prefs);
    
    void setServiceMeshTemplates(Map<Class<?>, MVMap<Class<?>, Object>> serviceMeshTemplates);
}
