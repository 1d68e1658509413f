/*
 * Thin record around a composite; wrap only constructs it with the given content.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

record ScrollArea(@NotNull Composite content) {
	@NotNull
	static ScrollArea wrap(@NotNull Composite composite) {
		return new ScrollArea(composite);
	}
}
