package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A Codex found by the detector, with the arguments and defaults to configure it with. */
record DetectedCodexSettings(@NotNull Path path, @NotNull String arguments, @NotNull String workingDirectory,
                        @NotNull String model, @Nullable String effort) {
}
