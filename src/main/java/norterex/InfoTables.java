/*
 * Renders a property table into a new two-column grid composite inside parent. The grid stretches
 * horizontally. Each row holds a key label with a colon and a value label, in the map's iteration
 * order, and an optional notice follows as a wrapping line beneath the rows. Every call adds a
 * further composite, so calling it again on the same parent duplicates the table.
 */
package norterex;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class InfoTables {
	private InfoTables() {
	}

	static void fill(@NotNull PropertyTable table, @Nullable String notice, @NotNull Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		for (Map.Entry<String, String> row : table.rows.entrySet()) {
			// One grid row per entry: for example, key Size with value 12 shows as "Size:" beside
			// "12".
			new Label(composite, SWT.NONE).setText(row.getKey() + ":");
			new Label(composite, SWT.NONE).setText(row.getValue());
		}
		if (notice != null) {
			final Label label = new Label(composite, SWT.WRAP);
			label.setText(notice);
			// A horizontal span of 2 puts the notice on its own row across both columns, and
			// SWT.WRAP with fill lets it wrap at the composite's width.
			label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		}
	}
}
