/*
 * Integer option, default 40 and at least 1, read as BlockMoveDetector.tokenWeightProp when a
 * detector is built.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class MinTokenWeightOption extends @QPropDescI(
key = "changes.moveDetection.minMovedSubBlockTokenWeight",
min = 1,
def = 40,
needsRestart = false,
desc = "Minimum total token weight on either side of a moved sub-block."
) IntProperty {
}
