/*
 * Holds one branch preferences object and one display-format preferences object, both created with
 * the store and returned by its getters.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class PreferencesStore {
	private final BranchPreferences branchPreferences = new BranchPreferences();
	private final DisplayFormatPreferences displayFormatPreferences = new DisplayFormatPreferences();

	@NotNull
	BranchPreferences getBranchPreferences() {
		return branchPreferences;
	}

	@NotNull
	DisplayFormatPreferences getDisplayFormatPreferences() {
		return displayFormatPreferences;
	}
}
