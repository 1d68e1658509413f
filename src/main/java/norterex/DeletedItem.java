/*
 * Repository path of one deleted conversation; it may be null.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

record DeletedItem(@Nullable Path path) {
}
