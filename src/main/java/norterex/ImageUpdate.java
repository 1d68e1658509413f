/*
 * Supplies the image to show for one update.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

interface ImageUpdate {
	@NotNull
	Image getImage();
}
