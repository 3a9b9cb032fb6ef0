/*
 * Singleton factory that builds injection points for Inject-annotated targets by delegating to
 * InjectionPoint.create.
 */
package com.priraro.core.inject;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.SupportedTargets;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@SupportedTargets(value = { Inject.class })
public class CoreInjectionPointFactory implements InjectionPointFactory {



    @Override
    public InjectionPoint create(SimpleReferenceWriteable<?> componentTargetRef,
                                 Object member, Object targetDesc, Type contractNeeded,
                                 Type genericContractNeeded, Set<String> qualifiers,
                                 String name, List<String> namePref,
                                 boolean isOptional, boolean isDynamic, final Boolean isRef
                                 ) {

        // The target reference, member, qualifiers, name, preferred names and the optional and
        // dynamic flags are passed on; the result is returned unchanged, without a null check.
        InjectionPoint ip = InjectionPoint.create(componentTargetRef, member, member, null, null,
                qualifiers, name, namePref, isOptional,
                isDynamic, null);
        return ip;
    }
}
