/*
 * Default factory that turns a member annotated with @Inject into an InjectionPoint; CoreInjector
 * installs it itself when no registered factory maps any annotation.
 */
package com.priraro.core.inject;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.SupportedTargets;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Creates injection points for members annotated with {@link javax.inject.Inject} */
@Singleton
@SupportedTargets(Inject.class)
public class CoreInjectionPointFactory
    implements InjectionPointFactory {

  /**
   * Passes the member as both member and target description, and passes null for both contract
   * types and for isRef whatever the caller supplied.
   */
  @Override
  public InjectionPoint create(
      SimpleReferenceWriteable<?> componentTargetRef,
      Object member, Object targetDesc,
      java.lang.reflect.Type contractNeeded,
      java.lang.reflect.Type genericContractNeeded,
      Set<String> qualifiers, String name,
      List<String> namePref, boolean isOptional, Boolean isRef) {
      
    // really targetDesc is member in this case
    InjectionPoint ip = InjectionPoint.create(
        componentTargetRef, member, member, null, null, qualifiers, name,
        namePref, isOptional, null);
    return ip;
  }

}
