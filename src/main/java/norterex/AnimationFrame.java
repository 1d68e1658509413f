/*
 * An image update carrying one SWT image; the record component itself is named getImage.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

record AnimationFrame(@NotNull Image getImage) implements ImageUpdate {
}
