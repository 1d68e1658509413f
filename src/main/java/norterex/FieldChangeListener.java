package norterex;

import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

/** Told when the user changes a field. */
@FunctionalInterface
interface FieldChangeListener {
	void changed(@NotNull Event event);
}
