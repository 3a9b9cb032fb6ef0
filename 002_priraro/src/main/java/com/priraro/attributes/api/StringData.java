package com.priraro.attributes.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 *
 * This is a helper class that can hold and manage data objects that come from
 * and go into/out of client calls.
 *
 */
public class StringData implements Data {
	
    private  static final String DEFAULT_MIME_TYPE = "text/plain";

    private byte[] wrappedBytes;
    /**
     * No setter exists, so every instance reports text/plain.
     */
    private String mimeType = DEFAULT_MIME_TYPE;

    public StringData(String wrappedString) {
	// Encodes with the platform default charset; toString decodes with the same one.
	wrappedBytes = wrappedString.getBytes();
    }
    
    public StringData(byte[] arr){
    	// The array is not copied, so later changes by the caller show through.
    	this.wrappedBytes = arr;
    }

    public StringData(CharSequence wrappedString) {
	wrappedBytes = wrappedString.toString().getBytes();
    }

    @Override
    public String toString() {
	return new String(wrappedBytes);
    }

    @Override
    public InputStream getInputStream() {
	return new ByteArrayInputStream(wrappedBytes);
    }

    @Override
    public long getSize() {
	return wrappedBytes.length;
    }

    @Override
    public void dispose() {
	// After dispose, toString, getSize and getInputStream throw NullPointerException.
	wrappedBytes = null;
    }

    @Override
    public String getMimeType() {
	return mimeType;
    }

}
