/*
 * A ref under a fixed name for uncommitted changes, with an optional head.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

final class UncommittedRef extends Ref {
	UncommittedRef(@Nullable CommitId head) {
		super(RefName.parse("Uncommitted changes"), head, false);
	}
}
