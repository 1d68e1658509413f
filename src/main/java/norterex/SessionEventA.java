package norterex;

import org.jetbrains.annotations.NotNull;

record SessionEventA(@NotNull String name) implements SessionEvent, StreamOutput {
}
