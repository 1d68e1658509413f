/*
 * Immutable facts about one line: whether it is changing or empty, its start and end, and an
 * associated ChangeBlock.
 */
package norterex;

final class LineInfo {
	final boolean changing;
	final boolean empty;
	final int start;
	final int end;
	final ChangeBlock block;

	LineInfo(boolean changing, boolean empty, int start, int end, ChangeBlock block) {
		this.changing = changing;
		this.empty = empty;
		this.start = start;
		this.end = end;
		this.block = block;
	}
}
