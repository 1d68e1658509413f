/*
 * Single-method callback that adds entries to a menu builder, so a lambda can serve as one.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface Header {
	void fill(@NotNull MenuBuilder menu);
}
