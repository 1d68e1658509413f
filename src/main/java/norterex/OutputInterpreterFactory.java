package norterex;

import org.jetbrains.annotations.NotNull;

public interface OutputInterpreterFactory {
  @NotNull AgentSession2 create (@NotNull AgentBackend backend);
}
