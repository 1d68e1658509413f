package norterex;

import org.jetbrains.annotations.NotNull;

/** The prompt index of the next run and the conversation it continues. */
record StartState(int index, @NotNull RunSettings settings) {

    static @NotNull StartState fresh(@NotNull String name) {
        return new StartState(0, new RunSettings(name, null));
    }

    int getIndex() {
        return index;
    }

    @NotNull RunSettings getSettings() {
        return settings;
    }
}
