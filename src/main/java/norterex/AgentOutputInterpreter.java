/*
 * Declares how one backend's connector output is read: a line filter and handler, per-line
 * acceptance and description, whole-output interpretation into an AgentResponse, and finishing
 * running items against a RunState.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AgentOutputInterpreter {

  @NotNull
  LineFilter getFilter();

  @NotNull
  AgentResponse interpret(@NotNull List outputLines) throws java.io.IOException;

  @Nullable
  String describe(@NotNull OutputLine line);

  @NotNull
  AgentResponse finishRunningItems(@NotNull AgentResponse response, @NotNull RunState state);

  boolean accepts(@NotNull OutputLine line);

  @NotNull
  LineHandler getHandler();
}
