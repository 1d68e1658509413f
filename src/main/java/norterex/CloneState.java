/*
 * The URL to clone and the callbacks run on success and on failure.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record CloneState(@NotNull String url, @NotNull Runnable done, @NotNull Runnable failed) {
}
