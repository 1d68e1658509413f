/*
 * Base of an about dialog. open builds a shell with an icon beside a text column and a row of
 * buttons below, using what subclasses supply for the icon, license lines, credits, extra content,
 * layout sizes and build info. The shell is modal to the context's shell when there is one. Its
 * size is at least the computed preferred size and at least the size stored in the settings under
 * the id, and closing the shell saves the current size back.
 */
package norterex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class InfoDialog {
	static final DateFormat DATE_FORMAT = DateFormats.threadSafe(new SimpleDateFormat("yyyy-MM-dd"));

	private final String id;
	private final @Nullable Runnable updateHandler;
	private final SettingsNode settings;
	private final DateFormat dateFormat;
	private final Context context;
	/**
	 * Default two-column grid holding the icon and then the text; setLayout can replace it, and
	 * open applies the sizes to whichever layout is set at that time.
	 */
	private GridLayout layout = new GridLayout(2, false);

	protected InfoDialog(@NotNull String id, @Nullable Runnable updateHandler, @NotNull SettingsNode settings,
	                     @NotNull DateFormat dateFormat, @NotNull Context context) {
		this.id = id;
		this.updateHandler = updateHandler;
		this.settings = settings;
		this.dateFormat = dateFormat;
		this.context = context;
	}

	protected abstract Image getIcon();

	protected abstract List<String> getLicenseText(DateFormat dateFormat);

	protected abstract List<String> getCredits();

	protected abstract int[] getLayoutSizes();

	protected abstract BuildInfo getBuildInfo();

	protected abstract void populate(DateFormat dateFormat, Composite parent);

	final void setLayout(@NotNull GridLayout layout) {
		this.layout = layout;
	}

	final @NotNull BuildInfo getInfo() {
		return getBuildInfo();
	}

	final @NotNull Shell open() {
		final Shell shell = context.shell != null
				? new Shell(context.shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE)
				: new Shell(Display.getDefault(), SWT.DIALOG_TRIM | SWT.RESIZE);
		final BuildInfo info = getBuildInfo();
		shell.setText("About NorteRex");
		final int[] sizes = getLayoutSizes();
		// getLayoutSizes must return at least three values: margin, vertical spacing and
		// horizontal spacing.
		layout.marginWidth = layout.marginHeight = sizes[0];
		layout.verticalSpacing = sizes[1];
		layout.horizontalSpacing = sizes[2];
		shell.setLayout(layout);

		new Label(shell, SWT.NONE).setImage(getIcon());
		final Composite text = new Composite(shell, SWT.NONE);
		text.setLayout(new GridLayout(1, false));
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The text column holds the name and build line, the license text, the subclass content
		// and then the credits, in that order.
		addLines(text, List.of("NorteRex " + info.getName() + " (build " + info.getBuild() + ")"));
		addLines(text, getLicenseText(dateFormat));
		populate(dateFormat, text);
		addLines(text, getCredits());

		final Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new RowLayout());
		// The button row spans both columns and is aligned to the end.
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		// The update button exists only when a handler was given.
		if (updateHandler != null) {
			final Button update = new Button(buttons, SWT.PUSH);
			update.setText("Check for Updates");
			update.addListener(SWT.Selection, e -> updateHandler.run());
		}
		final Button close = new Button(buttons, SWT.PUSH);
		close.setText("Close");
		close.addListener(SWT.Selection, e -> shell.close());
		shell.setDefaultButton(close);

		final Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Stored sizes default to 0, so the first open uses the computed size; e.g. computed
		// 400x300 with stored 500x250 gives 500x300.
		shell.setSize(Math.max(size.x, settings.getInt(id + ".width", 0)), Math.max(size.y, settings.getInt(id + ".height", 0)));
		// On close, the width and height are stored inside settings.update under keys built from
		// the id.
		shell.addListener(SWT.Close, e -> settings.update(() -> {
			settings.putInt(id + ".width", shell.getSize().x);
			settings.putInt(id + ".height", shell.getSize().y);
			return null;
		}));
		shell.open();
		return shell;
	}

	private static void addLines(@NotNull Composite parent, @NotNull List<String> lines) {
		for (String line : lines) {
			new Label(parent, SWT.NONE).setText(line);
		}
	}
}
