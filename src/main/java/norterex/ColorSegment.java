/*
 * A record for a text range from start to end with foreground, background and underline settings.
 */
package norterex;

import org.eclipse.swt.graphics.Color;

record ColorSegment(int start, int end, Color foreground, Color background, boolean underline) {
}
