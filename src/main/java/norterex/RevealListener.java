/*
 * Callback that receives a commit id to reveal.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface RevealListener {
	void reveal(@NotNull CommitId commitId);
}
