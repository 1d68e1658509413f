/*
 * Base for a tab in the host's tab folder: buildUi creates the content composite once and then
 * shows it, while show and hide create and dispose the tab item around that content, so a tab can
 * be hidden and shown again without being rebuilt. Subclasses supply the content and an optional
 * top-right control.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class TabBase {
	private final @NotNull TabHost host;
	private final @NotNull String id;
	private @NotNull String title = "";
	private @Nullable CTabItem item;
	private @Nullable Control content;

	TabBase(@NotNull TabHost host, @NotNull String id) {
		this.host = host;
		this.id = id;
	}

	void setTitle(@NotNull String title) {
		this.title = title;
		// Before an item exists the title is only stored; show applies it later.
		if (item != null && !item.isDisposed()) {
			item.setText(title);
		}
	}

	void buildUi() {
		final Composite parent = new Composite(host.tabs, SWT.NONE);
		parent.setLayout(new FillLayout());
		// Disposing the content composite also disposes the tab item.
		parent.addListener(SWT.Dispose, e -> dispose());
		createContent(parent);
		// content is the composite, not the control createContent returns.
		content = parent;
		final Control optional = createOptionalControl(host.shell);
		if (optional != null) {
			// A non-null optional control replaces the folder's single top-right control.
			host.tabs.setTopRight(optional);
		}
		show();
	}

	@NotNull
	protected abstract Control createContent(@NotNull Composite parent);

	@Nullable
	protected abstract Control createOptionalControl(@NotNull Shell shell);

	protected void dispose() {
		if (item != null && !item.isDisposed()) {
			item.dispose();
		}
	}

	@NotNull
	TabHost getHost() {
		return host;
	}

	boolean isShown() {
		return item != null && !item.isDisposed();
	}

	boolean isDisposed() {
		return content == null || content.isDisposed();
	}

	void show() {
		// Nothing is shown before buildUi or after the content is disposed.
		if (isDisposed()) {
			return;
		}
		if (!isShown()) {
			item = new CTabItem(host.tabs, SWT.NONE);
			item.setData(id);
			item.setText(title);
			item.setControl(content);
			// The new item is selected only when the folder has no selection yet.
			if (host.tabs.getSelectionIndex() < 0) {
				host.tabs.setSelection(item);
			}
		}
		content.getParent().layout(true, true);
	}

	void hide() {
		if (isShown()) {
			// The control is detached first so disposing the item leaves the content alive for a
			// later show.
			item.setControl(null);
			item.dispose();
		}
	}

	@NotNull
	Display getDisplay() {
		return host.shell.getDisplay();
	}
}
