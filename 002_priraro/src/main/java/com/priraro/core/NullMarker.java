package com.priraro.core;

import java.io.Serializable;

/**
 * Marks a null value. isNull matches any NullMarker, not only the shared instance, so deserialized
 * copies also count.
 */
class NullMarker implements Serializable
{
	private static final long serialVersionUID = 6247639939840954189L;
	private static transient NullMarker instance = new NullMarker();

	/**
	 * Don't ever instantiate Null marker except for class variable, keeps things simple
	 */
	public NullMarker()
	{
	}

	public final static NullMarker getInstance()
	{
		return instance;
	}

	public static boolean isNull(Object o)
	{
		return o instanceof NullMarker;
	}
}
