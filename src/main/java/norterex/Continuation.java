package norterex;

import org.jetbrains.annotations.NotNull;

// What a task leaves to be done on the UI side once its background part is over.
interface Continuation {
	void run(@NotNull Context context);
}
