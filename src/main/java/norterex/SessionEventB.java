package norterex;

import org.jetbrains.annotations.NotNull;

record SessionEventB(@NotNull String id) implements SessionEvent {
}
