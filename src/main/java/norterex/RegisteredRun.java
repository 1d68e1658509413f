package norterex;

import org.jetbrains.annotations.NotNull;

/** A run the registry tracks, as far as deleting its conversation is concerned. */
interface RegisteredRun {
    /**
     * The current process state of the run.
     */
    @NotNull RunState getProcessState();
}
