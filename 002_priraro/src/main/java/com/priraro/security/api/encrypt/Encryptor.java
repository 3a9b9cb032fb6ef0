package com.priraro.security.api.encrypt;

import com.priraro.inject.Contract;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface provides Magnet mobile service tools.  This is not a service, but a tool
 * that provides an API that can be used in multiple ways, both in the server side and client side implementations
 * of the Magnet Platform.
 */
@Contract
public interface Encryptor {

  /**
   * Returns the prefix that is used for proxying this encryptor.  When a string of password is attempted
   * to be decoded, it looks at the prefix, and determines which encoder is required in order to supply
   * the encoding/decoding.
   * @return The prefix used to delimit the encoded password
   */
  String getPrefix();
  
  /**
   * Returns true if this encrypted expression needs to be decrypted by this encryptor
   * @param txt - the encrypted text subject of decryption
   * @return true if this encryptor is the one that can decrypt, false if it can't
   */
  boolean isEncodeWithPrefix(CharSequence txt);
  /**
   * encode a string to the cipher text
   * @param txt clear text string.
   * @return the encrypted string
   */
  String encode(CharSequence txt);
  /**
   * encode a byte array to the cipher text
   * @param txt byte array of the clear text string.
   * @return the encrypted string
   */
  String encode(byte[] txt);
  
  /**
   * encode a string to the cipher byte array
   * @param txt byte array of the clear text string.
   * @return the encrypted byte array
   */
  byte[] encodeToByteArray(byte[] txt);
  
  /**
   * Encode a string to the cipher byte array preceded by the prefix.
   * @param txt byte array of the clear text string.
   * @return the encrypted byte array
   */
  byte[] encodeToByteArrayWithPrefix(byte[] txt);
  /**
   * Encode a string to an encrypted string (including the prefix that identifies the encoder  as the provider)
   * @param txt clear text string.
   * @return the encrypted string
   */
  String encodeWithPrefix(CharSequence txt);
  /**
   * Decrypt a string 
   * @param cipherTxt the cipher text. It must not contain the prefix yet.
   * @return the plain text
   * @throws IOException Signals that an I/O exception has occurred.
   */
  String decode(CharSequence cipherTxt) throws IOException;
  /**
   * Decrypt a byte array
   * @param bytes the encrypted byte array. It must not contain the prefix yet.
   * @return the plain bytes
   */
  byte[] decodeToByteArray(byte[] bytes);
  
  /**
   * Decrypt a byte array that starts with the prefix
   * @param bytes the encrypted byte array
   * @return the plain bytes
   */
  byte[] decodeToByteArrayWithPrefix(byte[] bytes);
  
  /**
   * Decrypt a string 
   * @param cipherTxt the cipher text. It must contain the prefix
   * @return the plain text
   * @throws IOException Signals that an I/O exception has occurred.
   */
  String decodeWithPrefix(CharSequence cipherTxt) throws IOException;
  /**
   * Decrypt a string conditionally on the presence of the prefix
   * @param cipherTxt the cipher text, with or without the prefix
   * @return the plain text
   * @throws IOException Signals that an I/O exception has occurred.
   */
  String decodeWithOptionalPrefix(CharSequence cipherTxt) throws IOException;
  /**
   * This will allow you to place an Output Stream to cipher your writes on the fly.
   * @param outputStream the original output stream.
   * @return the new output stream to apply encode on any write operation.
   * @throws IOException Signals that an I/O exception has occurred.
   */
  OutputStream encodeStream(OutputStream outputStream) throws IOException;

  /**
   * This will allow you to place an Output Stream to cipher your writes on the fly:
   * The encrypted stream has the prefix added.
   * @param outputStream the original output stream.
   * @return the new output stream to apply encode on any write operation.
   * @throws IOException Signals that an I/O exception has occurred.
   */
  OutputStream encodeWithPrefixStream(OutputStream outputStream) throws IOException;
  /**
   * This one will decode the cipherTxt if the prefix (e.g. {AES}ASDF) is present.  If the
   * prefix is missing, the attribute is reported as not encrypted.
   * @param attrDesc the attribute descriptor=<entity-type>.<attribute-path>
   * @param cipherTxt The cipher text to be possibly descripted.
   * @return The properly decrypted version if it was present, or the exact text that was supplied
   * @throws IOException Signals that an I/O exception has occurred.
   */
  String decodeConditionallyIfPrefix(String attrDesc, CharSequence cipherTxt) throws IOException;
  /**
   * Decode an input stream.
   * @param in a Stream that is not prefixed
   * @return The stream decrypted
   */
  InputStream decodeStream(InputStream in) throws IOException;

  /**
   * Decrypt an input stream
   * @param in a Stream that is prefixed
   * @return The stream decrypted.
   */
  InputStream decodeWithPrefixStream(InputStream in) throws IOException;
}
