/*
 * Pairs a last index with run settings, and the getters mirror the record accessors.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record ConversationHead(int lastIndex, @NotNull RunSettings settings) {

    int getLastIndex() {
        return lastIndex;
    }

    @NotNull RunSettings getSettings() {
        return settings;
    }
}
