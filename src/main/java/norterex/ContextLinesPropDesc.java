/*
 * Declares an integer setting for the context lines shown around folded changes, defaulting to 3
 * with a minimum of 0.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class ContextLinesPropDesc extends @QPropDescI(
	key = "changesView.contextLines",
	def = 3,
	min = 0,
	desc = "The number of unchanged lines shown around each change when unchanged lines are folded."
) IntProperty {
}
