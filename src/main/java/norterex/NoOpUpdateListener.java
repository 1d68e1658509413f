/*
 * Listener that accepts every update-check callback and ignores it, for callers that must pass an
 * UpdateListener but need no results.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class NoOpUpdateListener implements UpdateListener {

  @Override
  public void onVersion(@NotNull VersionInfo version) {
  }

  @Override
  public void onInfo(@NotNull InfoEntry info) {
  }

  @Override
  public void onMajor(@NotNull MajorInfo major) {
  }

  @Override
  public void onError(@NotNull String message, @NotNull IOException e) {
  }

  @Override
  public void onDone() {
  }

}
