/*
 * Anything that can report the drag state it is currently in.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface ViewState {
	@NotNull
	DragState state();
}
