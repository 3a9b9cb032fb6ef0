/*
 * Base encryptor that builds the prefixed and conditional variants on top of a subclass's encode
 * and decode, marking ciphertext with a prefix made of the name wrapped in braces. Text encoding
 * turns the characters into UTF-8 bytes and passes them to the byte-array encode. Text decoding
 * checks for or strips the prefix, then calls decode. The byte-array prefix methods add or compare
 * the UTF-8 prefix bytes around encodeToByteArray and decodeToByteArray, which return null here
 * unless a subclass overrides them.
 */
package com.priraro.security.api.encrypt.common;

import com.priraro.common.api.Named;
import com.priraro.security.api.encrypt.Encryptor;
import com.priraro.spi.PlatformProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * This class allows a designer to encode and decode values to a single string value so that they can be persisted or
 * shared with a reduced risk of information leakage.
 */
public abstract class AbstractEncryptor implements Encryptor, PlatformProvider, Named {
  public static class LAZY {
    public static final String BASE64 = "{base64}";
  }

  private static final Charset CHAR_SET = Charset.forName("UTF-8");
  
  @Override
  public String getVersion() {
    return "1.0.0-SNAPSHOT";
  }

  @Override
  public String toString() { return getPrefix(); }
  
  /**
   * Example: a getName of aes gives {aes}. Every prefix check below compares against this exact
   * string.
   */
  @Override
  public String getPrefix() { return "{"+getName()+"}"; }
  
  
  @Override
  public boolean isEncodeWithPrefix(CharSequence txt) {
    // Null text gives false rather than an exception.
    return null != txt && txt.toString().startsWith(getPrefix());    
  }
  
  @Override
  public String encode(CharSequence txt) {
    try {
      // Null text passes through as null; otherwise the UTF-8 bytes go to the byte-array encode.
      return (null == txt) ? null : encode(txt.toString().getBytes("UTF-8")); 
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public byte[] encodeToByteArray(byte[] txt) {
    return null;
  }

  @Override
  public byte[] decodeToByteArray(byte[] cipherTxt) {
    return null;
  }

  @Override
  public byte[] encodeToByteArrayWithPrefix(byte[] clear) {
    byte[] prefix = this.getPrefix().getBytes(CHAR_SET);
    byte[] data = encodeToByteArray(clear);
    // A null or empty encoding yields the prefix bytes alone. With the default encodeToByteArray,
    // which returns null, this is every result.
    if (data == null || data.length == 0) {
      return prefix;
    }
    byte[] enc = new byte[prefix.length + data.length];
    System.arraycopy(prefix, 0, enc, 0, prefix.length);
    System.arraycopy(data, 0, enc, prefix.length, data.length);
    return enc;
  }

  @Override
  public byte[] decodeToByteArrayWithPrefix(byte[] cipher) {
    byte[] prefix = this.getPrefix().getBytes(CHAR_SET);
    // Null input, or input shorter than the prefix, is rejected first, so the comparison loop
    // cannot index past the end of the array.
    if(null == cipher || cipher.length < prefix.length) {
      throw new IllegalArgumentException("unexpected prefix");
    }
    // check for the prefix
    for(int i=0; i<prefix.length; ++i) {
      if(prefix[i] != cipher[i]) {
        throw new IllegalArgumentException("unexpected prefix");
      }
    }
    // Example: a 5-byte prefix and a 12-byte input leave 7 payload bytes, copied from offset 5.
    byte[] data = new byte[cipher.length-prefix.length];
    System.arraycopy(cipher, prefix.length, data, 0, cipher.length-prefix.length);
    return decodeToByteArray(data);
  }
  
  @Override
  public String encodeWithPrefix(CharSequence clear) {
    return this.getPrefix()+encode(clear); 
  }

  @Override
  public String decodeWithPrefix(CharSequence cipherTxt) throws IOException {
    String prefix = this.getPrefix();
    String cipher = cipherTxt.toString();
    // Unlike decodeWithOptionalPrefix, a missing prefix is an error here.
    if(!cipher.startsWith(prefix)) {
      throw new IllegalArgumentException("unexpected prefix");
    }
    cipher = cipher.substring(prefix.length());
    return decode(cipher);
  }

  @Override
  public String decodeWithOptionalPrefix(CharSequence cipherTxt) throws IOException {
    String prefix = this.getPrefix();
    String cipher = cipherTxt.toString();
    if(cipher.startsWith(prefix)) {
      cipher = cipher.substring(prefix.length());
    }
    return decode(cipher);
  }

  @Override
  public String decodeConditionallyIfPrefix(String attrDesc, CharSequence cipherTxt) throws IOException {
    String prefix = this.getPrefix();
    String cipher = cipherTxt.toString();
    if(!cipher.startsWith(prefix)) {
      // Unprefixed text is reported to the hook and returned unchanged.
      logAttributeNotEncrypted(attrDesc);
      return cipher;
    }
    // replace removes every occurrence of the prefix, not only the leading one, before decoding.
    cipher = cipher.replace(prefix, "");
    return decode(cipher);
  }

  /**
   * Does nothing by default; only decodeConditionallyIfPrefix calls it.
   */
  protected void logAttributeNotEncrypted(String attrDesc) { /* for subclasses to override */ }
}
