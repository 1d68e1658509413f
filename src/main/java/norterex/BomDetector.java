/*
 * Detects a byte-order mark at the start of a byte array and reports its length, so callers can
 * skip it before decoding the rest.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class BomDetector {
  private BomDetector() {
  }

  /**
   * Longer marks are tested first because FF FE 00 00 also begins with the two-byte FF FE; testing
   * two bytes first would return 2 for it.
   */
  static int bomLength(byte @NotNull [] data) {
    if (hasUtf8Bom(data)) {
      return 3;
    }
    if (startsWith(data, 0x00, 0x00, 0xFE, 0xFF) || startsWith(data, 0xFF, 0xFE, 0x00, 0x00)) {
      return 4;
    }
    if (startsWith(data, 0xFE, 0xFF) || startsWith(data, 0xFF, 0xFE)) {
      return 2;
    }
    return 0;
  }

  static boolean hasUtf8Bom(byte @NotNull [] data) {
    return startsWith(data, 0xEF, 0xBB, 0xBF);
  }

  private static boolean startsWith(byte[] data, int... prefix) {
    if (data.length < prefix.length) {
      return false;
    }
    for (int i = 0; i < prefix.length; i++) {
      // Masking with 0xff turns the signed byte into 0 to 255, so it compares equal to prefix
      // values such as 0xFE.
      if ((data[i] & 0xff) != prefix[i]) {
        return false;
      }
    }
    return true;
  }
}
