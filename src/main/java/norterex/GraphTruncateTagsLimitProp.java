/*
 * Integer preference, default 1, taking effect without restart: above this count a graph node's
 * tag refs show as one truncated ref.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class GraphTruncateTagsLimitProp
        extends @QPropDescI(key = "standard.graph.history.truncateTagsLimit", def = 1, needsRestart = false, desc = "The limit above which all tag-refs on a graph node will show up as single truncated ref.") IntProperty {
}
