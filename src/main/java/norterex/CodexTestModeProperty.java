/*
 * Declares a boolean property, false by default, whose key and description come from the
 * annotation on its base type.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class CodexTestModeProperty extends @QPropDescB(
		key = "ai.agent.codex.testMode",
		def = false,
		desc = "If `true`, NorteRex runs Codex without its sandboxing and approval overrides and accepts such options in the Codex arguments.") BooleanProperty {
}
