package norterex;

import org.eclipse.swt.graphics.Color;

// Background colour per character of a line (null: none).
interface LineColors {
	Color[] get(int line, int length, boolean selected);
}
