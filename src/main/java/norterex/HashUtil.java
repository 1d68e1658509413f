/*
 * Hashes an ordered list of strings with SHA-256 into a non-negative BigInteger. Each part is fed
 * as UTF-8 followed by a zero byte, and a missing algorithm surfaces as an IOException.
 */
package norterex;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class HashUtil {
	private final BigInteger value;

	private HashUtil(@NotNull BigInteger value) {
		this.value = value;
	}

	static @NotNull HashUtil hash(@NotNull List<String> parts) throws IOException {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (String part : parts) {
				digest.update(part.getBytes(StandardCharsets.UTF_8));
				// The zero byte closes each part, so the lists [ab, c] and [a, bc] hash
				// differently. An empty list hashes no bytes at all.
				digest.update((byte) 0);
			}
			return new HashUtil(new BigInteger(1, digest.digest()));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	@NotNull BigInteger getValue() {
		return value;
	}
}
