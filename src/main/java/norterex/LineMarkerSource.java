package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Extended by LineSource, which adds the line content itself.
 */
interface LineMarkerSource {
	// The changed character ranges {from, to} inside a display line, or null.
	@Nullable
	List getMarkersAt(int line);
}
