/*
 * A DiffException carrying only a message.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ObjectException extends DiffException {

    ObjectException(@NotNull String message) {
        super(message);
    }
}
