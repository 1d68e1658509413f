/*
 * Builds a ContentsInput from the text of both sides and their editability, an optional reason
 * they can't be edited, their file paths, line separator writers and line-ending types, and the
 * ignore-filter flag. The parameters follow the order of the ContentsInput constructor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface ContentsFactory {
	ContentsInput createFileContents(@NotNull SideText left, @NotNull SideText right, boolean leftEditable,
	                                 boolean rightEditable, @Nullable String nonEditableReason,
	                                 @Nullable FilePath leftPath, @Nullable FilePath rightPath,
	                                 @Nullable LineSeparatorWriter leftSeparator,
	                                 @Nullable LineSeparatorWriter rightSeparator, LineEnding leftType,
	                                 LineEnding rightType, LineEnding leftContentType, LineEnding rightContentType,
	                                 boolean ignoreFilter);
}
