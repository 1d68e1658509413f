package norterex;

import org.jetbrains.annotations.NotNull;

// Similarity ratio by block size: sizes up to thresholds[i] need ratios[i], larger ones the default.
record ThresholdTable(double defaultRatio, @NotNull int[] thresholds, @NotNull double[] ratios) {
  @NotNull
  static ThresholdTable create(int defaultPercent, @NotNull int[] thresholds, @NotNull double[] ratios) {
    return new ThresholdTable(defaultPercent / 100.0, thresholds, ratios);
  }
}
