/*
 * Holds a percentage, a manual flag and a salt string for an update check, and returns each as
 * given.
 */
package norterex;

import java.net.URL;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class UpdateDensity {
	private final int percent;
	private final boolean manual;
	private final String salt;

	UpdateDensity(@NotNull URL updateUrl, @Nullable Date start, int percent, boolean manual, @NotNull String salt) {
		this.percent = percent;
		this.manual = manual;
		this.salt = salt;
	}

	boolean isManual() {
		return manual;
	}

	int getPercent() {
		return percent;
	}

	@NotNull String getSalt() {
		return salt;
	}
}
