/*
 * A source that also exposes its repository configuration and an untyped filter set.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface CommitDiffSource extends Source {
  @NotNull
  RepoConfig getRepository();

  @NotNull
  Set getFilters();
}
