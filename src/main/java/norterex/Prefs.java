/*
 * Holds the diff context line preference, created with the value 3, and the commit preferences.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class Prefs {
	private final Pref<Integer> diffContextLines = new Pref<>(3);
	private final CommitPreferences commitPreferences = new CommitPreferences();

	@NotNull
	Pref<Integer> getDiffContextLines() {
		return diffContextLines;
	}

	@NotNull
	CommitPreferences getCommitPreferences() {
		return commitPreferences;
	}
}
