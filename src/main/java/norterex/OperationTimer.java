/*
 * Times operations only when debug logging is enabled for "norterex.agent.stats": startTimer
 * returns Long.MIN_VALUE when it is off, and logElapsed skips that value.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class OperationTimer {
    private static final Logger log = LoggerFactory.getLogger("norterex.agent.stats");

    public static long startTimer() {
        return log.isDebugEnabled() ? System.currentTimeMillis() : Long.MIN_VALUE;
    }

    public static void logElapsed(long startedAt, @NotNull String operation, @NotNull String context) {
        if (startedAt == Long.MIN_VALUE) {
            return;
        }
        // Clamped at zero in case the clock moves backwards; for example, 150 ms is logged at warn
        // and 100 ms at debug.
        long durationMs = Math.max(0L, System.currentTimeMillis() - startedAt);
        String details = "operation=" + operation + " durationMs=" + durationMs + " " + context;
        if (durationMs > 100L) {
            log.warn(details);
        } else {
            log.debug(details);
        }
    }
}
