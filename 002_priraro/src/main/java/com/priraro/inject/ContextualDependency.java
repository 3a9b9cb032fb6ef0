/*
 * Describes an injection point's need: its name and the required contract as a type, a generic
 * type and a class.
 */
package com.priraro.inject;

import com.priraro.common.api.Named;

import java.lang.reflect.Type;

public interface ContextualDependency extends Named {
    @Override
    public String getName();
    
    public Type getContractNeeded();

    public Type getGenericContractNeeded();

    public Class<?> getTargetContractClassNeeded();
}
