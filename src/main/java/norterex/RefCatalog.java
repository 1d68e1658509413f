/*
 * Owns one BranchTree, created with the catalog and returned on every call.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class RefCatalog {
	private final BranchTree branchTree = new BranchTree();

	@NotNull
	BranchTree getBranchTree() {
		return branchTree;
	}
}
