package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reshapes a line of output.
 */
@FunctionalInterface
public interface LineFilter {

  /**
   * Returns the line unchanged.
   */
  LineFilter IDENTITY = line -> line;

  /**
   * May return null; IDENTITY always returns its input.
   */
  @Nullable
  OutputLine filter(@NotNull OutputLine line);
}
