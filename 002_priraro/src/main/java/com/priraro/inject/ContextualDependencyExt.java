package com.priraro.inject;

import java.util.List;
import java.util.Set;

/**
 * Adds qualifiers, preferred names and the optional, dynamic, list and reference flags to a plain
 * dependency.
 */
public interface ContextualDependencyExt extends ContextualDependency {
    public Set<String> getQualifiersNeeded();

    public List<String> getPreferredNames();

    public boolean isOptional();

    public boolean isDynamic();

    public boolean isList();

    public boolean isReference();

    /**
     * A description of this object.
     * 
     * @return A String with a human readable information about this object.
     */
    public String getDescription();
}
