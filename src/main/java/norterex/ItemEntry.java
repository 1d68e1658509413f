package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Ties a response item to its sequence number and lifecycle stage. getId returns the sequence.
 */
public record ItemEntry(long sequence, @NotNull LifecycleStage stage, @NotNull ResponseItem item) implements AgentItem {
	public long getId() {
		return sequence;
	}

	@NotNull
	public LifecycleStage getStage() {
		return stage;
	}

	@NotNull
	public ResponseItem getItem() {
		return item;
	}
}
