/*
 * Declares a sink that accepts plain text, title text, and text with a given style.
 */
package norterex;

import com.syntevo.norterex.TextStyles;
import org.jetbrains.annotations.NotNull;

interface TextBuilder {
	void append(@NotNull String text);

	void appendTitle(@NotNull String text);

	void appendStyled(@NotNull String text, @NotNull TextStyles style);
}
