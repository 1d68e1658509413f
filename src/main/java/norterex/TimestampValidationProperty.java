/*
 * Runtime toggle, defaulting to true and applied without restart, for validating per-file
 * timestamps during Agent storage cleanup.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

@QPropDescB(
        key = "ai.agent.storage.validateTimestamps",
        def = true,
        needsRestart = false,
        desc = "If `true`, Agent storage cleanup validates per-file timestamps against recorded conversation update intervals before deleting."
)
class TimestampValidationProperty extends BooleanProperty {
}
