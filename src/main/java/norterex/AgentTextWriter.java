/*
 * Thin wrapper over a BufferedWriter offering line writes and close.
 */
package norterex;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Closeable text writer exposed by the Agent filesystem boundary. */
public final class AgentTextWriter implements Closeable {

    private final @NotNull BufferedWriter writer;

    AgentTextWriter(final @NotNull BufferedWriter writer) {
        this.writer = writer;
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    /**
     * Appends a bare "\n" rather than the platform separator and flushes after every line, so each
     * line reaches the underlying stream at once.
     */
    public void writeLine(final @NotNull String line) throws IOException {
        writer.write(line);
        writer.write("\n");
        writer.flush();
    }
}
