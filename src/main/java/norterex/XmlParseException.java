/*
 * Checked exception for XML parse failures, carrying a message and an optional cause.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class XmlParseException extends Exception {
	XmlParseException(@NotNull String message, @Nullable Throwable cause) {
		super(message, cause);
	}
}
