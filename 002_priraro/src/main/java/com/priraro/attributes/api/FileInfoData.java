/*
 * Adapts a FileInfo to Data by passing stream and size requests to its openStream and getSize. The
 * mime type defaults to text/plain.
 */
package com.priraro.attributes.api;

import com.priraro.io.FileInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Convenience file storage for fileinfos to be used with MagnetNode.
 *
 */
public class FileInfoData implements Data {
    private static final String DEFAULT_MIME_TYPE = "text/plain";
    private FileInfo aFile;
    private String mimeType = DEFAULT_MIME_TYPE;

    public FileInfoData(FileInfo fileForData, String mimeType) {
        this(fileForData);
        aFile = fileForData;
        // Unlike in FileData, a null argument here replaces the text/plain default, so getMimeType
        // can return null.
        this.mimeType = mimeType;
    }

    public FileInfoData(FileInfo fileForData) {
        aFile = fileForData;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + aFile + ":" + getMimeType();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return aFile.openStream();
    }

    @Override
    public long getSize() {
        return aFile.getSize();
    }

    @Override
    public void dispose() {
        // Once the reference is cleared, later getInputStream and getSize calls throw
        // NullPointerException.
        aFile = null;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

}
