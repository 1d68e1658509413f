/*
 * Immutable holder of licence details: an optional licensee, an optional evaluation and a required
 * feature set. Callers must check the first two for null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LicenseInfo {
	private final @Nullable Licensee licensee;
	private final @Nullable Evaluation evaluation;
	private final LicenseFeatures features;

	LicenseInfo(@Nullable Licensee licensee, @Nullable Evaluation evaluation, @NotNull LicenseFeatures features) {
		this.licensee = licensee;
		this.evaluation = evaluation;
		this.features = features;
	}

	@Nullable Licensee getLicensee() {
		return licensee;
	}

	@Nullable Evaluation getEvaluation() {
		return evaluation;
	}

	@NotNull LicenseFeatures getFeatures() {
		return features;
	}
}
