/*
 * Integer preference, at most 100 and defaulting to 60, giving the minimum percent similarity for
 * two blocks to count as moved; MoveDetector feeds it into its ThresholdTable.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class MinimumMoveSimilarityProp
  extends @QPropDescI(
    key      = "changes.moveDetection.minimumMoveSimilarity",
    max      = 100,
    def      = 60,
    needsRestart = false,
    desc     = "Minimum similarity in percent to consider two blocks moved." ) IntProperty
{
}
