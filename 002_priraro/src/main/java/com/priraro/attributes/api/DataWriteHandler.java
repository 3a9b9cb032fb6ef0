package com.priraro.attributes.api;

/**
 *
 * Implementors of this interface can be registered with a serializer to create a
 * reference to write-on-demand content.
 *
 * The reference that is returned will be of the form as specified by the handler
 * and will be serialized out for rehydration later using another handler.
 *
 */
public interface DataWriteHandler {

    /**
     *
     * Handles a data attribute and creates a reference to its streamable
     * content
     *
     * @param data
     *            The data to write
     * @return The reference to the written content
     *
     */
    public String handleDataAttribute(final Data data);

}
