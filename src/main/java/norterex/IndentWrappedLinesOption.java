/*
 * Boolean option, on by default and applied without restart, for indenting wrapped lines.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class IndentWrappedLinesOption extends @QPropDescB(
key = "changesView.wordWrap.indentWrappedLines",
def = true,
needsRestart = false,
desc = "Set to `false` to not indent wrapped lines."
) BooleanProperty {
}
