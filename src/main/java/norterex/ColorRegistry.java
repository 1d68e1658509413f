/*
 * Maps string keys to fixed RGB values and turns them into SWT colours for controls. Each lookup
 * of a known key creates a new Color from the stored RGB. The two getColor overloads differ only
 * for unknown keys. register applies a looked-up colour as a control's foreground, and the two
 * setters apply colours that are already resolved.
 */
package norterex;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ColorRegistry {
	/**
	 * Map.ofEntries builds an immutable map and rejects duplicate keys when the class loads, so
	 * ThemeColors.MUTED_FOREGROUND must differ from every literal key here. Several keys share an
	 * RGB, which is allowed.
	 */
	private static final Map<String, RGB> COLORS = Map.ofEntries(
			Map.entry("agent.output.status.running", new RGB(0x2f, 0x80, 0xed)),
			Map.entry("agent.output.status.completed", new RGB(0x2e, 0xa0, 0x43)),
			Map.entry("agent.output.status.failed", new RGB(0xd7, 0x3a, 0x49)),
			Map.entry("agent.output.result.background", new RGB(0xe6, 0xf4, 0xea)),
			Map.entry("agent.output.result.foreground", new RGB(0x1e, 0x56, 0x31)),
			Map.entry("agent.output.failure.background", new RGB(0xfd, 0xec, 0xea)),
			Map.entry("agent.output.failure.foreground", new RGB(0x8a, 0x1c, 0x1c)),
			Map.entry("agent.output.prompt.background", new RGB(0xe8, 0xf0, 0xfe)),
			Map.entry("agent.output.prompt.foreground", new RGB(0x1a, 0x3d, 0x7c)),
			Map.entry("agent.output.header.background", new RGB(0xf2, 0xf2, 0xf2)),
			Map.entry("agent.output.header.foreground", new RGB(0x20, 0x20, 0x20)),
			Map.entry("agent.output.header.secondaryForeground", new RGB(0x70, 0x70, 0x70)),
			Map.entry("agent.output.skippedRuns.bar", new RGB(0xc0, 0xc0, 0xc0)),
			Map.entry("agent.output.errorForeground", new RGB(0xb0, 0x00, 0x20)),
			Map.entry("markdown.background", new RGB(0xf6, 0xf8, 0xfa)),
			Map.entry("graph.stash", new RGB(0x9b, 0x59, 0xb6)),
			Map.entry(ThemeColors.MUTED_FOREGROUND, new RGB(0x80, 0x80, 0x80)),
			Map.entry("gray", new RGB(0x80, 0x80, 0x80)),
			Map.entry("styledText.background", new RGB(0xff, 0xff, 0xff)),
			Map.entry("styledText.foreground", new RGB(0x00, 0x00, 0x00)),
			Map.entry("toolBar.hover", new RGB(0xdd, 0xe8, 0xf5)),
			Map.entry("toolBar.background.selected.highlight", new RGB(0x3c, 0x78, 0xd8)),
			Map.entry("table.auxiliary.foregroundDark", new RGB(0x60, 0x60, 0x60)),
			Map.entry("graph.aheadBehindForeground", new RGB(0x40, 0x40, 0x40)),
			Map.entry("graph.aheadBehindDimmedForeground", new RGB(0xa0, 0xa0, 0xa0)));

	private ColorRegistry() {
	}

	@NotNull
	static Color getColor(@NotNull String key, @NotNull Display display) {
		// An unknown key falls back to the display's widget foreground system colour instead of
		// null, so this overload always returns a colour.
		final RGB rgb = COLORS.get(key);
		// A known key yields a new Color instance on every call.
		return rgb != null ? new Color(rgb) : display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
	}

	@Nullable
	static Color getColor(@NotNull String key, @NotNull Control control) {
		// The control is not consulted; an unknown key gives null here, unlike in the Display
		// overload.
		final RGB rgb = COLORS.get(key);
		return rgb != null ? new Color(rgb) : null;
	}

	static void register(@NotNull String key, @NotNull Control control) {
		// Uses the Display overload, so an unknown key still sets the widget foreground colour
		// rather than null.
		control.setForeground(getColor(key, control.getDisplay()));
	}

	/**
	 * Applies a colour the caller has already resolved; no lookup happens here.
	 */
	static void setBackground(@NotNull Color color, @NotNull Control control) {
		control.setBackground(color);
	}

	static void setForeground(@NotNull Color color, @NotNull Control control) {
		control.setForeground(color);
	}
}
