package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Handles a connector's output one line at a time.
 *
 * @see AgentOutputInterpreter
 */
@FunctionalInterface
public interface LineHandler {

  /**
   * Handles one line and returns what was done with it.
   *
   * @param line one line of connector output
   * @return what was done with the line
   * @throws IOException if handling the line fails
   */
  @NotNull
  LineResult accept(@NotNull OutputLine line) throws IOException;
}
