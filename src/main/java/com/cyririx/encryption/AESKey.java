/*
 * Derives an AES key by joining string elements and hashing them with MD5, then encrypts or
 * decrypts byte arrays with that key. The object itself is handed to Cipher.init. The cipher reads
 * the algorithm name and raw key bytes back through the SecretKey methods, which forward to the
 * wrapped SecretKeySpec.
 */
package com.cyririx.encryption;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class AESKey implements SecretKey {
  private SecretKeySpec secretKeySpec;

  AESKey(final String... keyElements) {
    // An MD5 digest is always 16 bytes, so the key is 128-bit AES whatever the number or length of
    // the elements.
    secretKeySpec = new SecretKeySpec(md5(keyElements), "AES");
  }

  private byte[] md5(final String... keyElements) {
    StringBuilder sb = new StringBuilder();
    for (String key : keyElements) {
      // A null element appends "null", so a null key string gives the same key as the literal text
      // "null".
      sb.append(key);
    }
    return md5Digest().digest(sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  private MessageDigest md5Digest() {
    try {
      final MessageDigest md = MessageDigest.getInstance("md5");
      md.reset();
      return md;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("JVM has no md5 capabilities.", e);
    }
  }

  byte[] decrypt(final byte[] encrypted)
      throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
      IllegalBlockSizeException {
    final Cipher cipher = getCipher();
    // No algorithm parameters are passed, so the provider's defaults for the bare "AES"
    // transformation apply. Each call builds its own Cipher, so no cipher state carries from one
    // call to the next.
    cipher.init(Cipher.DECRYPT_MODE, this, (AlgorithmParameters) null);
    return cipher.doFinal(encrypted, 0, encrypted.length);
  }

  byte[] encrypt(final byte[] toEncrypt)
      throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
      IllegalBlockSizeException {
    final Cipher cipher = getCipher();
    cipher.init(Cipher.ENCRYPT_MODE, this, (AlgorithmParameters) null);
    return cipher.doFinal(toEncrypt, 0, toEncrypt.length);
  }

  private Cipher getCipher() {
    try {
      return Cipher.getInstance("AES");
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new IllegalStateException("JVM has no AES capabilities.", e);
    }
  }

  @Override
  public String getAlgorithm() {
    return secretKeySpec.getAlgorithm();
  }

  @Override
  public String getFormat() {
    return secretKeySpec.getFormat();
  }

  @Override
  public byte[] getEncoded() {
    return secretKeySpec.getEncoded();
  }
}
