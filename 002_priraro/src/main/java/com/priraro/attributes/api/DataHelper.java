/*
 * Reads a Data object fully into memory. getDataBytes copies its stream into a byte array, and
 * getDataString turns that array into text, but only for text/plain data.
 */
package com.priraro.attributes.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataHelper {

    public static byte[] getDataBytes(Data toRead) throws IOException {
        // create a baos
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        // get the stream
        try (InputStream readData = toRead.getInputStream()) {
            // copy the bytes over
            byte[] buffer = new byte[1024];
            int bytesRead;
            // The loop ends when read returns -1, and try-with-resources closes the stream even if
            // a read throws.
            while ((bytesRead = readData.read(buffer)) > 0) {
                bais.write(buffer, 0, bytesRead);
            }
        }
        // return the bytes
        return bais.toByteArray();
    }

    public static String getDataString(Data toRead) throws IOException {
        // The match is exact and case-sensitive, so text/plain;charset=UTF-8 is rejected, and a
        // null mime type throws NullPointerException.
        if (!toRead.getMimeType().equals("text/plain")) {
            throw new IllegalArgumentException("This only works for text base data objects");
        }
        // Decodes the bytes with the platform default charset.
        return new String(getDataBytes(toRead));
    }

}
