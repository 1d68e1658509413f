package norterex;

import org.jetbrains.annotations.NotNull;

public final class PreferencesStore {
	private final BranchPreferences branchPreferences = new BranchPreferences();
	private final DisplayFormatPreferences autoFetchPreferences = new DisplayFormatPreferences();

	@NotNull
	BranchPreferences getBranchPreferences() {
		return branchPreferences;
	}

	@NotNull
	DisplayFormatPreferences getAutoFetchPreferences() {
		return autoFetchPreferences;
	}
}
