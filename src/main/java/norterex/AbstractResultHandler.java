/*
 * Abstract base whose subclasses handle a possibly null raw result list with a required non-null
 * ResultSink, and can be reset.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractResultHandler {
	public abstract void handleResults(@Nullable List results, @NotNull ResultSink resultSink);

	public abstract void reset();

	protected AbstractResultHandler() {}
}
