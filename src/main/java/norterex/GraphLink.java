/*
 * Wraps the URL of a link shown in the graph.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record GraphLink(@NotNull String url) {
}
