/*
 * Encodes bytes as UU text and back. encode cuts the input into lines of up to 45 bytes, writes
 * each line's length with toChar, then four six-bit characters per three-byte group, filling a
 * short last group with zeros through byteAt; decode splits on CR or LF and uses each line's
 * length character to write only the real bytes, dropping that padding.
 */
package com.cyririx.encryption;

import java.io.ByteArrayOutputStream;

/**
 * UU encoding: lines of at most 45 bytes, each led by its length character, every three bytes
 * written as four printable characters; zero is written as '`'.
 */
final class UUCoder {
  private static final int LINE_BYTES = 45;

  private UUCoder() {}

  static String encode(final byte[] data) {
    final StringBuilder sb = new StringBuilder();
    // For 48 bytes this gives a line of 45 ('M') and then a line of 3 ('#').
    for (int start = 0; start < data.length; start += LINE_BYTES) {
      final int length = Math.min(LINE_BYTES, data.length - start);
      sb.append(toChar(length));
      for (int i = start; i < start + length; i += 3) {
        final int group = ((data[i] & 0xff) << 16) | (byteAt(data, i + 1, start + length) << 8)
            | byteAt(data, i + 2, start + length);
        for (int shift = 18; shift >= 0; shift -= 6) {
          sb.append(toChar(group >> shift));
        }
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  static byte[] decode(final byte[] encoded) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    int lineStart = 0;
    while (lineStart < encoded.length) {
      int lineEnd = lineStart;
      while (lineEnd < encoded.length && encoded[lineEnd] != '\n' && encoded[lineEnd] != '\r') {
        lineEnd++;
      }
      if (lineEnd > lineStart) {
        int remaining = toValue(encoded[lineStart]);
        // remaining, read from the length character, stops output after the real bytes, so the
        // zero padding of the last group is never written.
        for (int i = lineStart + 1; remaining > 0 && i < lineEnd; i += 4) {
          int group = 0;
          for (int j = 0; j < 4; j++) {
            group = (group << 6) | (i + j < lineEnd ? toValue(encoded[i + j]) : 0);
          }
          for (int shift = 16; shift >= 0 && remaining > 0; shift -= 8, remaining--) {
            out.write(group >> shift);
          }
        }
      }
      lineStart = lineEnd + 1;
    }
    return out.toByteArray();
  }

  private static int byteAt(final byte[] data, final int index, final int end) {
    return index < end ? data[index] & 0xff : 0;
  }

  private static char toChar(final int value) {
    final int sixBits = value & 0x3f;
    return sixBits == 0 ? '`' : (char) (sixBits + ' ');
  }

  private static int toValue(final byte character) {
    // Subtracting 32 and masking turns both '`' (96) and a space into zero.
    return (character - ' ') & 0x3f;
  }
}
