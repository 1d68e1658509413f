/*
 * Defers a move-link click: run passes the stored side and line index to the listener.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MoveLinkTask implements Runnable {
    private final MoveLinkListener listener;
    @NotNull
    private final Side side;
    private final int lineIndex;

    MoveLinkTask(@NotNull final MoveLinkListener listener, @NotNull final Side side, final int lineIndex) {
        super();
        this.listener = listener;
        this.side = side;
        this.lineIndex = lineIndex;
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        final MoveLinkTask reference = (MoveLinkTask)other;
        // Equality ignores the listener, so two tasks for the same side and line compare equal
        // even with different listeners.
        return this.lineIndex == reference.lineIndex && this.side == reference.side;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(this.side, this.lineIndex);
    }

    @Override
    public void run() {
        this.listener.moveLinkClicked(this.side, this.lineIndex);
    }
}
