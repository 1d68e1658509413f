/*
 * Integer option, default 12 and at least 1, read as BlockMoveDetector.tokenCountProp when a
 * detector is built.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class MinTokenCountOption extends @QPropDescI(
key = "changes.moveDetection.minMovedSubBlockTokenCount",
min = 1,
def = 12,
needsRestart = false,
desc = "Minimum number of tokens on either side of a moved sub-block."
) IntProperty {
}
