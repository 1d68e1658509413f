/*
 * Receives update-check results: a new version, a new major, info entries, a failure message, and
 * completion.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface UpdateListener {
  void onVersion(@NotNull VersionInfo version);

  void onInfo(@NotNull InfoEntry info);

  void onMajor(@NotNull MajorInfo major);

  void onError(@NotNull String message, @NotNull IOException e);

  void onDone();
}
