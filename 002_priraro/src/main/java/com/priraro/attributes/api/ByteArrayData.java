package com.priraro.attributes.api;

import com.priraro.common.PlatformRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 *
 * This is a helper class that can hold and manage data objects that come from
 * and go into/out of client calls.
 *
 */
public class ByteArrayData implements Data, Cloneable {
    private static final String DEFAULT_BINARY_MIME_TYPE = "application/octet-stream";

    /**
     * Package-private and set to null by dispose. After dispose, getSize and getInputStream throw
     * NullPointerException.
     */
    byte[] bytes;
    private String mimeType = DEFAULT_BINARY_MIME_TYPE;

    /**
     * Creates a data variant based on a byte array. This performs a defensive
     * copy of the data
     *
     * @param toCopy
     *            The data to use within this structure
     *
     */
    public ByteArrayData(byte[] toCopy) throws IOException {
        // A null array throws NullPointerException here. The copy keeps later changes by the
        // caller out of this object.
        bytes = Arrays.copyOf(toCopy, toCopy.length);
    }

    /**
     * Creates a data variant based on a byte array. This performs a defensive
     * copy of the data
     *
     * @param toCopy
     *            The data to use within this structure
     * @param mimeType
     *            The mime type of the data that the byte array represents. If
     *            null a default type will be inserted.
     *
     */
    public ByteArrayData(byte[] toCopy, String mimeType) throws IOException {
        this(toCopy);
        // A null mime type keeps the binary default instead of being stored.
        this.mimeType = (mimeType == null) ? DEFAULT_BINARY_MIME_TYPE : mimeType;
    }

    /**
     * Creates a data variant based on a streaming source. This performs a
     * transcription of the data once and only once
     *
     * @param toCopy
     *            The data to use within this structure
     * @param mimeType
     *            The mime type of the data that the stream represents. If null
     *            a default type will be inserted.
     *
     */
    public ByteArrayData(InputStream toCopy, String mimeType) throws IOException {
        this(toCopy);
        this.mimeType = (mimeType == null) ? DEFAULT_BINARY_MIME_TYPE : mimeType;
    }

    /**
     * Creates a data variant based on a streaming source. This performs a
     * transcription of the data once and only once
     *
     * @param toCopy
     *            The data to use within this structure
     *
     */
    public ByteArrayData(InputStream toCopy) throws IOException {
        // read it into a byte array output stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Size of each read chunk only; the total data size has no limit apart from memory.
        byte[] buffer = new byte[4096];
        int bytesRead;
        // Reads until end of stream (-1). The stream is not closed here; the caller keeps
        // ownership of it.
        while ((bytesRead = toCopy.read(buffer)) > 0) {
            baos.write(buffer, 0, bytesRead);
        }
        bytes = baos.toByteArray();
        baos.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call returns a fresh stream over the same array, so the data can be read any number
        // of times.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public long getSize() {
        return bytes.length;
    }

    @Override
    public void dispose() {
        bytes = null;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        // Decodes with the platform default charset, whatever the mime type.
        return (null == bytes) ? null : new String(bytes);
    }

    @Override
    public Object clone() {
        try {
            // Shallow clone: the copy shares the same byte array. Disposing one copy nulls only
            // that copy's field.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new PlatformRuntimeException(e);
        }
    }


}
