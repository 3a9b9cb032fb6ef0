package com.priraro.attributes.api;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * This is a helper class that can hold and manage data objects that come from
 * and go into/out of client calls.
 *
 */
public interface Data {

    /**
     * Retrieve the mime type for this data instance
     *
     * @return The mime type of the data, or null if not set
     */
    public String getMimeType();

    /**
     * A summary description of the data.
     *
     * @return Summary of this object
     */
    public abstract String toString();

    /**
     * Gets the input stream for the data item
     *
     * @return The input stream to access the data
     * @throws IOException
     *             if an I/O error occurs
     *
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Returns the number of bytes of data this object represents. Returns -1 if
     * the size is unknown.
     *
     * @return The total size of this object in bytes or -1 if unknown.
     *
     */
    public abstract long getSize();

    /**
     * Disposes of the data.
     *
     *
     */
    public abstract void dispose();

}
