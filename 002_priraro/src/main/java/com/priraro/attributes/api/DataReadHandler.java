package com.priraro.attributes.api;

/**
 *
 * These will eventually be configured with initial stream content
 *
 */
public interface DataReadHandler {

	/**
	 * 
	 * Registers an associated entity and attribute with a reference to a
	 * streamable data object
	 * 
	 * @param blobReference
	 *            A class that can provide access to streamable content
	 * @param path
	 *            The path within the attribute that is being associated with
	 *            streamable content
	 * @param value
	 *            The value being updated for streamable content
	 * 
	 * 
	 */
	public void registerDataReference(final Object blobReference, final String path, final String value);

}
