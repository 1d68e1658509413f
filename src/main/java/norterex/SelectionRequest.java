/*
 * Holds a set of commit queries, read through getQueries.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

record SelectionRequest(@NotNull Set<CommitQuery> getQueries) {
}
