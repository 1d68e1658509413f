/*
 * Supplies the output interpreter matching a given agent backend.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface OutputInterpreterFactory {
  @NotNull AgentOutputInterpreter create (@NotNull AgentBackend backend);
}
