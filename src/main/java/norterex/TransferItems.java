/*
 * Builds TransferItems: one with only a kind, leaving commit and ref name null, or one with all
 * three given.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class TransferItems {
	private TransferItems() {
	}

	@NotNull
	static TransferItem of(@NotNull TransferKinds kind) {
		return new TransferItem(null, null, kind);
	}

	@NotNull
	static TransferItem of(@NotNull CommitId id, @NotNull RefName option, @NotNull TransferKinds kind) {
		return new TransferItem(id, option, kind);
	}
}
