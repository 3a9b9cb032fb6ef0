/*
 * Wraps a File as Data. getInputStream opens a new FileInputStream on each call, and getSize
 * reports the file's length at the time of the call. The mime type stays text/plain unless a
 * non-null type is passed.
 */
package com.priraro.attributes.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Convenience file storage for files to be used with MagnetNode.
 *
 */
public class FileData implements Data {
    private static final String DEFAULT_MIME_TYPE = "text/plain";
    private File aFile;
    private String mimeType = DEFAULT_MIME_TYPE;

    public FileData(File fileForData, String mimeType) {
        this(fileForData);
        aFile = fileForData;
        if (null != mimeType) {
            this.mimeType = mimeType;
        }
    }

    public FileData(File fileForData) {
        aFile = fileForData;
    }

    public File getFile() {
        return aFile;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + getFile() + ":" + getMimeType();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(aFile);
    }

    @Override
    public long getSize() {
        // File.length returns 0 for a missing file, so the size cannot tell an empty file from an
        // absent one.
        return aFile.length();
    }

    @Override
    public void dispose() {
        // After dispose, getInputStream and getSize throw NullPointerException because the file
        // reference is cleared.
        aFile = null;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

}
