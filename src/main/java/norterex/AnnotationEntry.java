/*
 * A record holding one annotation's text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record AnnotationEntry(@NotNull String text) {
}
