package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

record DeleteResult(@NotNull List<DeletedItem> getDeletedItems, @NotNull List<String> getWarnings, @NotNull List<String> getErrors) {
}
