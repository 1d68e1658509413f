package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface AgentStorage {

    @NotNull Map loadMetadata(@NotNull AgentBackend agent, @NotNull EnvironmentRequest spec) throws IOException;

    default boolean isEnabled(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(0);
        }
        return false;
    }

    default @NotNull String pathToString(@NotNull Path value) {
        if (value == null) {
            nullCheckFailed(1);
        }
        String pathText = value.toString();
        if (pathText == null) {
            nullCheckFailed(2);
        }
        return pathText;
    }

    default @NotNull AgentSession createSession(@NotNull AgentBackend agent, @NotNull LaunchRequest spec, @NotNull AgentProcessConnector launcher) throws IOException, ParseException {
        if (agent == null) {
            nullCheckFailed(3);
        }
        if (spec == null) {
            nullCheckFailed(4);
        }
        if (launcher == null) {
            nullCheckFailed(5);
        }
        return new AgentSessionImpl(AgentRunFactory.prepareRunFromSpec(this, spec), launcher);
    }

    private static void nullCheckFailed(int argIndex) {
        Object[] array;
        int i;
        Object[] args;
        String message;
        switch (argIndex) {
            default: {
                message = "Argument %s for @NotNull parameter must not be null";
                break;
            }
            case 2: {
                message = "@NotNull method must not return null";
                break;
            }
        }
        switch (argIndex) {
            default: {
                i = 1;
                array = args = new Object[i];
                break;
            }
            case 2: {
                i = 0;
                array = args = new Object[i];
                break;
            }
        }
        switch (argIndex) {
            default: {
                array[0] = "0";
                break;
            }
            case 2: {
                break;
            }
            case 4: {
                array[0] = "1";
                break;
            }
            case 5: {
                array[0] = "2";
                break;
            }
        }
        String msg = String.format(message, args);
        switch (argIndex) {
            default: {
                throw new IllegalArgumentException(msg);
            }
            case 2: {
                throw new IllegalStateException(msg);
            }
        }
    }
}
