/*
 * An interface with one method that takes a URL string to clone.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface CloneRunner {
	void clone(@NotNull String url);
}
