package norterex;

import org.jetbrains.annotations.NotNull;

public final class PreferencesStore {
	private final BranchPreferences branchPreferences = new BranchPreferences();
	private final AutoFetchPreferences autoFetchPreferences = new AutoFetchPreferences();

	@NotNull
	BranchPreferences getBranchPreferences() {
		return branchPreferences;
	}

	@NotNull
	AutoFetchPreferences getAutoFetchPreferences() {
		return autoFetchPreferences;
	}
}
