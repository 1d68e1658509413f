package norterex;

import org.jetbrains.annotations.NotNull;

// A result stored for a commit: the body of its note.
final class DiffResult {
  @NotNull
  private final String data;

  DiffResult(@NotNull String data) {
    this.data = data;
  }

  @NotNull
  String getData() {
    return data;
  }
}
