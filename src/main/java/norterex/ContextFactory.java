package norterex;

import org.jetbrains.annotations.NotNull;

public interface ContextFactory {
  @NotNull AgentSession2 create (@NotNull AgentBackend backend);
}
