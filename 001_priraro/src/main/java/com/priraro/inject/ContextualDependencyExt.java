package com.priraro.inject;

import java.util.List;
import java.util.Set;

/**
 * Each dependency has a symbolic name, a contract and a set of qualifiers that have to be
 * met when the resource is external.
 */
public interface ContextualDependencyExt extends ContextualDependency
{
    Set<String> getQualifiersNeeded();
    List<String> getPreferredNames();
    boolean isOptional();
    boolean isList();
    boolean isReference();
    String getDescription();
}
