package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// A repository whose commit results are cached: the notes ref holding them (key), and what the diff hash covers.
final class RepoRef {
  @NotNull
  private final String name;
  @Nullable
  private final ContentKey key;
  private final boolean includeParent;
  private final boolean includeMetadata;

  RepoRef(@NotNull String name, @Nullable ContentKey key, boolean includeParent, boolean includeMetadata) {
    this.name = name;
    this.key = key;
    this.includeParent = includeParent;
    this.includeMetadata = includeMetadata;
  }

  @NotNull
  String getName() {
    return name;
  }

  @Nullable
  ContentKey getKey() {
    return key;
  }

  boolean includesParent() {
    return includeParent;
  }

  boolean includesMetadata() {
    return includeMetadata;
  }
}
