/*
 * A DiffException subtype that carries only a message.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RepositoryException extends DiffException {

    RepositoryException(@NotNull String message) {
        super(message);
    }
}
