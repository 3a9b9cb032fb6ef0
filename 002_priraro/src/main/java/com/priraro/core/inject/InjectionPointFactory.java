package com.priraro.core.inject;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.inject.Contract;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

@Contract
public interface InjectionPointFactory
{
    public InjectionPoint create( SimpleReferenceWriteable<?> target,
                                  Object injectionAnnotation,
                                  Object injectionSite,
                                  Type declaringType,
                                  Type type,
                                  Set<String> qualifiers,
                                  String name,
                                  List<String> namePref,
                                  boolean isOptional,
                                  boolean isDynamic,
                                  Boolean dynamicProxy );
}
