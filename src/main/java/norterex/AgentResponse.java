/*
 * Immutable holder for a nullable id, a metadata record and an item list copied at construction.
 * The commit, summary, error, result and usage getters all read straight from the metadata. A
 * response built with Metadata.NONE therefore reports no commit, summary, result or usage, and no
 * error.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An interpreted agent output: its items and what the run reported at its end. */
public final class AgentResponse {
	@Nullable
	private final String id;
	@NotNull
	private final Metadata metadata;
	@NotNull
	private final List items;

	public AgentResponse(@Nullable String id, @NotNull Metadata metadata, @NotNull List items) {
		this.id = id;
		this.metadata = metadata;
		// List.copyOf makes the items unmodifiable and detached from the caller's list. It throws
		// NullPointerException if the list contains a null.
		this.items = List.copyOf(items);
	}

	@Nullable
	public String getId() {
		return id;
	}

	@NotNull
	public Metadata getMetadata() {
		return metadata;
	}

	@NotNull
	public List getItems() {
		return items;
	}

	@Nullable
	public CommitId getCommit() {
		return metadata.commit();
	}

	@Nullable
	public String getSummary() {
		return metadata.summary();
	}

	public boolean isError() {
		return metadata.error();
	}

	@Nullable
	public MessageItem getResult() {
		return metadata.result();
	}

	@Nullable
	public AgentUsage getUsage() {
		return metadata.usage();
	}

	public record Metadata(@Nullable CommitId commit,
	                       @Nullable String summary,
	                       boolean error,
	                       @Nullable MessageItem result,
	                       @Nullable AgentUsage usage) {
		/**
		 * Every component is null and error is false.
		 */
		public static final Metadata NONE = new Metadata(null, null, false, null, null);
	}
}
