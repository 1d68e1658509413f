/*
 * Lists update modes, each named in lowercase, so DEFAULT reads "default".
 */
package norterex;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

enum UpdateMode {
	DEFAULT;

	@NotNull String getName() {
		return name().toLowerCase(Locale.ROOT);
	}
}
