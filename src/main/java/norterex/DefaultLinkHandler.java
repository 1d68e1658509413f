/*
 * Handles links by passing the URL to the operating system's default program, describing a link by
 * its URL, and offering an Open Link menu item that does the same.
 */
package norterex;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DefaultLinkHandler implements LinkHandler {
	/**
	 * This is the shared instance, since the constructor is private.
	 */
	static final DefaultLinkHandler INSTANCE = new DefaultLinkHandler();

	private DefaultLinkHandler() {
	}

	@Override
	public void handleLink(@NotNull String url, @Nullable Object data) {
		Program.launch(url);
	}

	@Override
	@NotNull
	public String describeLink(@NotNull String url) {
		return url;
	}

	@Override
	public void populateMenu(@NotNull String url, @Nullable Object data, @NotNull MenuBuilder menu, @NotNull Control owner) {
		menu.addDefaultItem(new Action("Open Link") {
			@Override
			protected void run() {
				handleLink(url, data);
			}
		});
	}
}
