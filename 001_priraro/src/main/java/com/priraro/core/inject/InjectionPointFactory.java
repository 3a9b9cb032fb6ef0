package com.priraro.core.inject;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.inject.Contract;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

/**
 * Used for the creation of a managed {@link InjectionPoint}.
 *
 */
@Contract
public interface InjectionPointFactory {

  /**
   * Create {@link InjectionPoint} for the desired need.
   * 
   * <p>
   * The name and namePref can be null if unspecified.
   * 
   * @param componentTargetRef is set to the target of the injection
   * @param member the annotated field, method or constructor
   * @param targetDesc describes the object for which the service is needed
   * @param contractNeeded to fulfill the request
   * @param genericContractNeeded Class or ParameterizedType
   * @param qualifiers are the set qualifiers that are required
   * @param name of the service desired
   * @param namePref are optional names that could match
   * @param isOptional if true then the service need not be found
   * @param isRef if true, then we are looking for a {@link Reference}
   * @return null or {@link InjectionPoint}
   */
  InjectionPoint create(SimpleReferenceWriteable<?> componentTargetRef,
      Object member, Object targetDesc,
      java.lang.reflect.Type contractNeeded,
      java.lang.reflect.Type genericContractNeeded,
      Set<String> qualifiers, String name,
      List<String> namePref, boolean isOptional,
      Boolean isRef);
  
}
