/*
 * Mutable holder for four optional controls, one each for left, right, top and bottom.
 */
package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.Nullable;

final class PanelLayout {
	@Nullable Control left;
	@Nullable Control right;
	@Nullable Control top;
	@Nullable Control bottom;
}
