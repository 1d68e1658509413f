package norterex;

import org.jetbrains.annotations.NotNull;

public interface ContextFactory {
  @NotNull AgentOutputInterpreter create (@NotNull AgentBackend backend);
}
