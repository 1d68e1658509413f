/*
 * Carries a diff failure message, optionally with appended details or a cause.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffException extends Exception {

    public DiffException(@NotNull String message) {
        super(message);
    }

    public DiffException(@NotNull String message, @Nullable String details) {
        // Appends details after a single space, and null details leave the message unchanged.
        super(details != null ? message + " " + details : message);
    }

    public DiffException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public DiffException(@NotNull Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
