/*
 * Holds an unmodifiable list of transfer items and renders them as text, one item per line.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

record TransferData(@NotNull List<TransferItem> items) {
	static final TransferData EMPTY = new TransferData(List.of());

	@NotNull
	static TransferData of(@NotNull List<TransferItem> items) {
		return new TransferData(List.copyOf(items));
	}

	@Override
	public String toString() {
		final StringBuilder text = new StringBuilder();
		for (TransferItem item : items) {
			// Each line is the option's name, or the kind's enum name when there is no option,
			// followed by a space and the id when one is present.
			text.append(item.option() != null ? item.option().getName() : item.kind().name()).append(item.id() != null ? " " + item.id().asString() : "").append('\n');
		}
		return text.toString();
	}
}
