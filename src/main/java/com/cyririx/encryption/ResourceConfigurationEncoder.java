/*
 * Encrypts a value through AES with the config key placed between the same two fixed strings the
 * decoder uses. It then Base64-encodes the UTF-8 bytes of the resulting text.
 */
package com.cyririx.encryption;

import com.cyririx.annotations.PublicApi;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

@PublicApi
public final class ResourceConfigurationEncoder {
  private ResourceConfigurationEncoder() {}

  @SneakyThrows({InvalidKeyException.class, InvalidAlgorithmParameterException.class,
      IllegalBlockSizeException.class, BadPaddingException.class})
  public static String encryptAndEncode(String configKey, String encryptMe) {
    // Changing either fixed string, or their order, makes every value encoded before the change
    // impossible to decrypt.
    final String encrypted = AES.encrypt(encryptMe, "D8P@s", configKey, "$W0rD");
    final Base64.Encoder encoder = Base64.getEncoder();
    return encoder.encodeToString(encrypted.getBytes(StandardCharsets.UTF_8));
  }
}
