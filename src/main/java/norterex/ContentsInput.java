/*
 * Holds the two loaded sides of a comparison as final fields, taking each side's charset from its
 * text and fixing the revision at zero. Identity compares only the two file paths, while the
 * source value groups the two charsets and the filter flag.
 */
package norterex;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Both loaded sides of a comparison, with how they may be written back.
final class ContentsInput {
	final SideText left;
	final SideText right;
	final boolean leftEditable;
	final boolean rightEditable;
	@Nullable
	final String nonEditableReason;
	@Nullable
	final FilePath leftPath;
	@Nullable
	final FilePath rightPath;
	@Nullable
	final LineSeparatorWriter leftSeparator;
	@Nullable
	final LineSeparatorWriter rightSeparator;
	final LineEnding leftType;
	final LineEnding rightType;
	final LineEnding leftContentType;
	final LineEnding rightContentType;
	final boolean ignoreFilter;
	final Charset leftCharset;
	final Charset rightCharset;
	/**
	 * Set to 0 by the only constructor, so getRevision always returns 0.
	 */
	final int version;

	ContentsInput(@NotNull SideText left, @NotNull SideText right, boolean leftEditable, boolean rightEditable,
	              @Nullable String nonEditableReason, @Nullable FilePath leftPath, @Nullable FilePath rightPath,
	              @Nullable LineSeparatorWriter leftSeparator, @Nullable LineSeparatorWriter rightSeparator,
	              LineEnding leftType, LineEnding rightType, LineEnding leftContentType, LineEnding rightContentType,
	              boolean ignoreFilter) {
		this.left = left;
		this.right = right;
		this.leftEditable = leftEditable;
		this.rightEditable = rightEditable;
		this.nonEditableReason = nonEditableReason;
		this.leftPath = leftPath;
		this.rightPath = rightPath;
		this.leftSeparator = leftSeparator;
		this.rightSeparator = rightSeparator;
		this.leftType = leftType;
		this.rightType = rightType;
		this.leftContentType = leftContentType;
		this.rightContentType = rightContentType;
		this.ignoreFilter = ignoreFilter;
		this.leftCharset = left.charset;
		this.rightCharset = right.charset;
		this.version = 0;
	}

	/**
	 * Builds a list of both paths, either of which may be null; two inputs for the same pair of
	 * files match here even when their text differs.
	 */
	Object getIdentity() {
		return Arrays.asList(leftPath, rightPath);
	}

	boolean hasSameIdentity(@NotNull ContentsInput other) {
		// Uses element-wise list equality, so a null path matches a null path.
		return Objects.equals(getIdentity(), other.getIdentity());
	}

	Object getSource() {
		// Differs whenever either charset or the filter flag differs, regardless of the paths.
		return Arrays.asList(leftCharset, rightCharset, ignoreFilter);
	}

	SideText getLeft() {
		return left;
	}

	SideText getRight() {
		return right;
	}

	boolean isLeftWritable() {
		return leftEditable;
	}

	boolean isRightWritable() {
		return rightEditable;
	}

	int getRevision() {
		return version;
	}

	@Override
	public String toString() {
		// Prints the path list, then the left and right statuses separated by a slash.
		return getIdentity() + " " + left.status + "/" + right.status;
	}
}
