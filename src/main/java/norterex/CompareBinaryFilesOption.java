/*
 * Boolean setting, false by default and applied without a restart, that enables comparing two
 * binary files.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class CompareBinaryFilesOption extends @QPropDescB(
	key = "changesView.compareBinaryFiles",
	def = false,
	needsRestart = false,
	desc = "Set to `true` to compare two binary files."
) BooleanProperty {
}
