/*
 * Wraps a fill-layout composite that holds the toolbar contents, keeps a list of added parts, and
 * runs a refresh callback when the composite is resized.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class Toolbar {
	private final @NotNull Composite body;
	private final @NotNull Runnable refresh;
	private final List<Object> parts = new ArrayList<>();

	Toolbar(@NotNull Composite parent, @NotNull Runnable refresh) {
		this.body = new Composite(parent, SWT.NONE);
		this.body.setLayout(new FillLayout());
		this.refresh = refresh;
	}

	@NotNull
	Composite getBody() {
		return body;
	}

	<T> T add(T part) {
		// Parts are only recorded and returned for chaining; dispose clears the list before
		// disposing the composite.
		parts.add(part);
		return part;
	}

	@NotNull
	Control createControl(@NotNull ScrollArea area, boolean fill) {
		// Adds a resize listener on every call, so refresh runs once per resize for each call
		// made.
		body.addListener(SWT.Resize, e -> refresh.run());
		return body;
	}

	void dispose() {
		parts.clear();
		body.dispose();
	}
}
