/*
 * A callback that receives the name of a property that changed.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface ChangeListener {
	void propertyChanged(@NotNull String property);
}
