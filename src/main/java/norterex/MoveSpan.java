/*
 * A span of lines from start up to but not including end, with a kind, an optional opposite target
 * and optional per-line link lists indexed from start.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MoveSpan {
	private final MovedBlockKind kind;
	private final int start;
	private final int end;
	@Nullable
	private final MoveTarget target;
	@Nullable
	private final List[] lineMoves;

	MoveSpan(@NotNull MovedBlockKind kind, int start, int end, @Nullable MoveTarget target, @Nullable List[] lineMoves) {
		this.kind = kind;
		this.start = start;
		this.end = end;
		this.target = target;
		this.lineMoves = lineMoves;
	}

	int getStart() {
		return start;
	}

	int getEnd() {
		return end;
	}

	boolean contains(int line) {
		return line >= start && line < end;
	}

	boolean isMoved() {
		return kind == MovedBlockKind.MOVED;
	}

	@Nullable
	Object getStyleSource() {
		return target;
	}

	@Nullable
	List getLinks(int line) {
		return lineMoves == null || !contains(line) ? null : lineMoves[line - start];
	}
}
