package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

/**
 * Tells the annotation pane, for each item, its start and end line indexes and its fill color,
 * given the frame color.
 */
interface AnnotationColors<T> {
	int getStartIndex(T item);

	int getEndIndex(T item);

	Color getColor(@NotNull T item, @NotNull Color lineColor);
}
