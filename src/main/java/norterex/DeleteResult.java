/*
 * Outcome of a delete: the removed items, warnings and error messages.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

record DeleteResult(@NotNull List<DeletedItem> deletedItems, @NotNull List<String> warnings, @NotNull List<String> errors) {
}
