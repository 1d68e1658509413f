/*
 * A ref under refs/remotes/, never highlighted, told apart by its type.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RemoteBranchRef extends Ref {
	RemoteBranchRef(@NotNull RefName name, @NotNull CommitId id) {
		super(name, id, false);
	}
}
