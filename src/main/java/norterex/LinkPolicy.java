/*
 * Decides per URL whether MarkdownRenderer shows a link or only its label.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface LinkPolicy {
	boolean shouldRenderLink(@NotNull String url);
}
