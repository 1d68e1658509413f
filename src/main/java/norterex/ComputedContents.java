/*
 * Every field is final and assigned once by the constructor, which stores the given references as
 * they are, so lists passed in stay shared with the caller. The flags record binary, truncated and
 * skipped results and which side may be edited. getInput returns the input, and toString prints
 * the input with the change-block and move counts.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// One computed comparison: the input, the diff and what each view shows.
final class ComputedContents implements ContentsView {
	final ContentsInput input;
	final ModelData model;
	final List<Move> moves;
	/**
	 * May be null, unlike the other block lists; readers must check it before use.
	 */
	@Nullable
	final List<SequenceBlock> lineBlocks;
	final SideDiffState diffState;
	final Bindings bindings;
	final int sequence;
	final Object owner;
	final boolean binary;
	final boolean truncated;
	final boolean skipped;
	final boolean leftWritable;
	final boolean rightWritable;
	final int revision;
	final List<ChangeBlock> changeBlocks;
	final List<ChangeBlock> sequenceBlocks;
	final SideContents leftContents;
	final SideContents rightContents;
	final LineRanges mergedContents;
	/**
	 * Either side's info may be null, independently of the other.
	 */
	@Nullable
	final SideInfo leftSideInfo;
	@Nullable
	final SideInfo rightSideInfo;
	final DisplayState displayState;
	final ModelConfiguration configuration;

	ComputedContents(@NotNull ContentsInput input, @NotNull ModelData model, @NotNull List<Move> moves,
	                 @Nullable List<SequenceBlock> lineBlocks, @NotNull SideDiffState diffState, @NotNull Bindings bindings,
	                 int sequence, @NotNull Object owner, boolean binary, boolean truncated, boolean skipped,
	                 boolean leftWritable, boolean rightWritable, int revision, @NotNull List<ChangeBlock> changeBlocks,
	                 @NotNull List<ChangeBlock> sequenceBlocks, @NotNull SideContents leftContents,
	                 @NotNull SideContents rightContents, @NotNull LineRanges mergedContents,
	                 @Nullable SideInfo leftSideInfo, @Nullable SideInfo rightSideInfo,
	                 @NotNull DisplayState displayState, @NotNull ModelConfiguration configuration) {
		this.input = input;
		this.model = model;
		this.moves = moves;
		this.lineBlocks = lineBlocks;
		this.diffState = diffState;
		this.bindings = bindings;
		this.sequence = sequence;
		this.owner = owner;
		this.binary = binary;
		this.truncated = truncated;
		this.skipped = skipped;
		this.leftWritable = leftWritable;
		this.rightWritable = rightWritable;
		this.revision = revision;
		this.changeBlocks = changeBlocks;
		this.sequenceBlocks = sequenceBlocks;
		this.leftContents = leftContents;
		this.rightContents = rightContents;
		this.mergedContents = mergedContents;
		this.leftSideInfo = leftSideInfo;
		this.rightSideInfo = rightSideInfo;
		this.displayState = displayState;
		this.configuration = configuration;
	}

	ContentsInput getInput() {
		return input;
	}

	@Override
	public String toString() {
		// With three change blocks and one move, the result is the input's text followed by "
		// blocks=3 moves=1".
		return input + " blocks=" + changeBlocks.size() + " moves=" + moves.size();
	}
}
