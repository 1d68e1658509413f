/*
 * A git ref: its name, the commit it points at, wrapped in a RefTarget, and a highlight flag.
 * Subclasses mark local and remote branches.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class Ref {
	private final @NotNull RefName option;
	private final @NotNull RefTarget target;
	private final boolean highlighted;

	Ref(@NotNull RefName option, @Nullable CommitId id, boolean highlighted) {
		this.option = option;
		this.target = new RefTarget(id);
		this.highlighted = highlighted;
	}

	@NotNull
	RefName refName() {
		return option;
	}

	@NotNull
	RefTarget target() {
		return target;
	}

	@NotNull
	String getName() {
		return option.getName();
	}

	boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Equality and hashCode use only the name and the target. Two refs for the same name and
	 * commit are equal even when only one is highlighted.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && option.equals(((Ref) o).option) && target.equals(((Ref) o).target);
	}

	@Override
	public int hashCode() {
		return Objects.hash(option, target);
	}

	/**
	 * Gives the short display name, so refs/heads/main prints as main; label text is built from
	 * this.
	 */
	@Override
	public String toString() {
		return option.getDisplayName();
	}
}
