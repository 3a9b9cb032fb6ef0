package com.priraro.common.api;

/**
 * Contract for an object whose active flag callers can query and set.
 */
public interface Activatable
{
    boolean isActive();
    void setActive( boolean state );
    void setActive();
}
