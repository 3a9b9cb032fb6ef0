package com.priraro.common.api;

/**
 * Contract for an object with a modified flag that can be read, set, or set to an explicit state.
 */
public interface Modifiable
{
    boolean isModified();

    void setModified();

    void setModified( boolean state );
}
