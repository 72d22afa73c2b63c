/*
 * Encrypts and decrypts strings with a key built from one or more strings. Encryption runs the
 * text's UTF-8 bytes through AESKey and passes the ciphertext to UUCoder.encode. Decryption passes
 * the input's UTF-8 bytes to UUCoder.decode, decrypts them with AESKey and reads the result as
 * UTF-8. The single-key overloads wrap their key in a one-element array and delegate to the
 * varargs forms.
 */
package com.cyririx.encryption;

import com.cyririx.annotations.PublicApi;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.Charsets;

@PublicApi
public final class AES {
  private AES() {}

  public static String decrypt(final String decryptMe, final String privateKey)
      throws InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException,
      IllegalBlockSizeException {
    final String[] key = {privateKey};
    return decrypt(decryptMe, key);
  }

  /**
   * Key elements are joined without a separator, so ("ab", "c") and ("a", "bc") give the same key.
   * Decryption needs the same joined text that was used for encryption.
   */
  public static String decrypt(final String decryptMe, final String... privateKey)
      throws IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException,
      InvalidKeyException {
    final AESKey aesKey = new AESKey(privateKey);
    byte[] decrypted = aesKey.decrypt(UUCoder.decode(decryptMe.getBytes(Charsets.UTF_8)));
    return new String(decrypted, Charsets.UTF_8);
  }

  public static String encrypt(final String encryptMe, final String privateKey)
      throws InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException,
      IllegalBlockSizeException {
    final String[] key = {privateKey};
    return encrypt(encryptMe, key);
  }

  public static String encrypt(final String encryptMe, final String... privateKey)
      throws IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException,
      InvalidKeyException {
    final AESKey aesKey = new AESKey(privateKey);
    return UUCoder.encode(aesKey.encrypt(encryptMe.getBytes(Charsets.UTF_8)));
  }
}
