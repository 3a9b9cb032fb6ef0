package com.priraro.base64;

import com.priraro.inject.Contract;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Contract for a Base64 codec that offers byte[], String and stream forms of the same encode and
 * decode operations.
 */
@Contract
public interface Base64 {

    /**
     * Reports the charset of this codec, so callers that turn the byte[] results into text, or
     * text into input, can agree with it.
     */
    Charset getCharset();

    /**
     * Encodes the byte[] data.
     *
     * @param data  raw data
     * @return      encoded data
     */
    byte[] encode(byte[] data);

    /**
     * Encodes the String data.
     *
     * @param data  raw data
     * @return      encoded data
     */
    byte[] encode(String data);

    /**
     * Decodes the byte[] data.
     *
     * @param data  encoded data
     * @return      raw data
     */
    byte[] decode(byte[] data);

    /**
     * Decodes the String data.
     *
     * @param data  encoded data
     * @return      raw data
     */
    byte[] decode(String data);

    /**
     * Encodes the byte[] data.
     *
     * @param data  raw data
     * @return      encoded data
     */
    String encodeToString(byte[] data);

    /**
     * Encodes the String data.
     *
     * @param data  raw data
     * @return      encoded data
     */
    String encodeToString(String data);

    /**
     * Decodes the byte[] data, producing a String.
     *
     * @param data  encoded data
     * @return      raw data
     */
    String decodeToString(byte[] data);

    /**
     * Decodes the String data.
     *
     * @param data  encoded data
     * @return      raw data
     */
    String decodeToString(String data);

    /**
     * Create a Base64 stream wrapping the given output stream.
     *
     * @param outputStream to write to
     * @return  the (possibly wrapped) stream
     */
    OutputStream getOutputStream(OutputStream outputStream);

    /**
     * Create a Base64 stream wrapping the given input stream.
     *
     * @param inputStream to wrap
     * @return  the (possibly wrapped) stream
     */
    InputStream getInputStream(InputStream inputStream);
}
