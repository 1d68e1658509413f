package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

interface MoveSource {
	// The changed character ranges {from, to} inside a display line, or null.
	@Nullable
	List getLinksAt(int line);
}
