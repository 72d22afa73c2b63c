/*
 * Reverses ResourceConfigurationEncoder. It Base64-decodes the input into a UTF-8 string and
 * decrypts it through AES, with the config key placed between two fixed strings. It then strips a
 * leading salt prefix.
 */
package com.cyririx.encryption;

import com.cyririx.annotations.PublicApi;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

import org.apache.commons.codec.Charsets;

@PublicApi
public final class ResourceConfigurationDecoder {
  private ResourceConfigurationDecoder() {}

  /**
   * Checked crypto exceptions are rethrown undeclared, so a wrong configKey or damaged input can
   * reach callers as, for example, BadPaddingException. Malformed Base64 fails earlier with
   * IllegalArgumentException.
   */
  @SneakyThrows({InvalidKeyException.class, InvalidAlgorithmParameterException.class,
      IllegalBlockSizeException.class, BadPaddingException.class})
  public static String decryptAndDecode(final String configKey, final String encoded) {
    final Base64.Decoder decoder = Base64.getDecoder();
    final String decoded = new String(decoder.decode(encoded), Charsets.UTF_8);
    final String decrypted = AES.decrypt(decoded, "D8P@s", configKey, "$W0rD");
    return deSalt(configKey, decrypted);
  }

  // Strips a leading "<configKey>S@lt" prefix from the decrypted value.
  private static String deSalt(final String configKey, final String input) {
    return input.replaceFirst("^" + Pattern.quote(configKey) + "S@lt", "");
  }
}
