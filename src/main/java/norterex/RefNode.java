/*
 * Row node wrapping one ref, exposed as its getRef component.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record RefNode(@NotNull Ref getRef) implements RowNode {
}
