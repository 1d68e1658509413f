/*
 * Feeds commit patches and UTF-8 strings into one SHA-256 digest in call order, and build renders
 * the result as lowercase hex, 64 characters for the 32-byte hash. The digest resets when build
 * runs, so any later add starts a new hash.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;

// SHA-256 over the added inputs.
final class HashBuilder {
  private final MessageDigest digest;

  private HashBuilder(MessageDigest digest) {
    this.digest = digest;
  }

  @NotNull
  static HashBuilder create() {
    try {
      return new HashBuilder(MessageDigest.getInstance("SHA-256"));
    }
    catch (NoSuchAlgorithmException ex) {
      // A Java runtime must provide SHA-256, so this branch is not expected to run; the checked
      // exception is wrapped so that create declares nothing.
      throw new UncheckedException(ex);
    }
  }

  void add(@NotNull HashInput input) {
    digest.update(input.patch);
  }

  void add(@NotNull String value) {
    digest.update(value.getBytes(StandardCharsets.UTF_8));
  }

  @NotNull
  String build() {
    return HexFormat.of().formatHex(digest.digest());
  }
}
