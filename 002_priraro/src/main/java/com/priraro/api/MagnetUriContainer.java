package com.priraro.api;

/**
 * Magnet URI Container.
 */
public interface MagnetUriContainer
{
    /**
     * @return the Magnet URI of this object.
     */
    public MagnetUri getMagnetUri();
}
