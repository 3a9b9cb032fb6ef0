/*
 * Contract for services that turn an annotated member into an InjectionPoint; CoreInjector looks
 * them up and indexes them by the annotation types each one supports.
 */
package com.priraro.core.inject;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.inject.Contract;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

@Contract
public interface InjectionPointFactory
{
    /**
     * Returns null to decline. For fields and methods, CoreInjector passes the member as both
     * member and targetDesc, null for both contract types and isRef, plus the parsed name,
     * aliases, qualifiers and flags.
     */
    public InjectionPoint create( SimpleReferenceWriteable<?> target,
                                  Object member,
                                  Object targetDesc,
                                  Type contractNeeded,
                                  Type genericContractNeeded,
                                  Set<String> qualifiers,
                                  String name,
                                  List<String> namePref,
                                  boolean isOptional,
                                  boolean isDynamic,
                                  Boolean isRef );
}
