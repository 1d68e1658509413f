/*
 * Integer setting, 10 lines by default, above which the active Agent output section collapses; 0
 * turns the limit off.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class AutoCollapseLineLimitProp extends @QPropDescI(
		key = "ai.agent.output.autoCollapseLineLimit",
		def = 10,
		desc = "If the currently active Agent output section grows beyond this number of lines, it will be auto-collapsed. Set to `0` to disable the limit.") IntProperty {
}
