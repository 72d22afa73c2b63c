/*
 * Checks that configuration values survive ResourceConfigurationEncoder followed by
 * ResourceConfigurationDecoder with the same key name. Also checks that AES output is UU text in
 * lines of at most 45 bytes, which a different key cannot decrypt.
 */
package com.cyririx.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

class EncryptionTest {

    @Test
    void configurationValuesRoundTrip() {
        final String longValue = "jdbc:sqlserver://database.example:1433;encrypt=true;databaseName=main";
        for (String value : new String[] {"", "pw", longValue}) {
            assertEquals(value, ResourceConfigurationDecoder.decryptAndDecode("password",
                    ResourceConfigurationEncoder.encryptAndEncode("password", value)));
        }
        // For the host key the decoder drops the leading "hostS@lt" and returns "secret".
        assertEquals("secret", ResourceConfigurationDecoder.decryptAndDecode("host",
                ResourceConfigurationEncoder.encryptAndEncode("host", "hostS@ltsecret")));
    }

    @Test
    void aesWritesUuLinesOfAtMost45Bytes() throws Exception {
        final String encrypted = AES.encrypt("forty characters of plain text to encode", "key");
        // 40 bytes encrypt to 48: a full line of 45 ('M') and a line of 3 ('#').
        assertArrayEquals(new int[] {61, 5}, Arrays.stream(encrypted.split("\n")).mapToInt(String::length).toArray());
        assertEquals('M', encrypted.charAt(0));
        // Index 62 is the second line's first character, because 61 characters and a newline come
        // before it.
        assertEquals('#', encrypted.charAt(62));
        assertEquals("forty characters of plain text to encode", AES.decrypt(encrypted, "key"));
        assertThrows(BadPaddingException.class, () -> AES.decrypt(encrypted, "other key"));
    }
}
