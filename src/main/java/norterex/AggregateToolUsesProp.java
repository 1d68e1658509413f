/*
 * Boolean setting, on by default and applied without restart, that chooses one combined output
 * section for all Agent tool uses.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class AggregateToolUsesProp extends @QPropDescB(
		key = "ai.agent.output.aggregateToolUses",
		def = true,
		needsRestart = false,
		desc = "If `true`, NorteRex renders Agent tool uses in a single output section. Set to `false` to keep one section per tool use.") BooleanProperty {
}
