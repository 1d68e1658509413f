package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** A domain error from the Agent filesystem boundary. */
public final class AgentFileSystemException extends IOException {

    /**
     * Package-private, so only this package raises it. Callers catching IOException also catch
     * these.
     */
    AgentFileSystemException(final @NotNull String message) {
        super(message);
    }
}
