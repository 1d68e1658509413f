/*
 * DiffException subtype built only from a message string.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RefException extends DiffException {

    RefException(@NotNull String message) {
        super(message);
    }
}
