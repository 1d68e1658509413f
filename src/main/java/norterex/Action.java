/*
 * Base class for UI actions. It holds a name, enabled, checked and selected flags, and a list of
 * change listeners. Listeners hear only about the enabled flag, always under the property name
 * "Enabled". Subclasses supply run and may override computeEnabled, which both updateEnabled and
 * refresh consult.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class Action {
	private final @NotNull String name;
	/**
	 * Copy-on-write, so fire iterates over a snapshot and a listener may add or remove listeners
	 * while being notified.
	 */
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
	private boolean enabled = true;
	private boolean checked;
	private boolean selected;

	Action() {
		this("");
	}

	Action(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	String getName() {
		return name;
	}

	@Nullable
	String getToolTip() {
		return null;
	}

	protected boolean isEnabled() {
		return enabled;
	}

	protected boolean computeEnabled() {
		return true;
	}

	protected abstract void run();

	void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			fire("Enabled");
		}
	}

	/**
	 * Notifies listeners only when the computed value differs from the current one.
	 */
	void updateEnabled() {
		setEnabled(computeEnabled());
	}

	/**
	 * Unlike updateEnabled, this notifies listeners even when the value is unchanged.
	 */
	void refresh() {
		enabled = computeEnabled();
		fire("Enabled");
	}

	boolean isChecked() {
		return checked;
	}

	/**
	 * Changing the checked or selected flag notifies no one.
	 */
	void setChecked(boolean checked) {
		this.checked = checked;
	}

	boolean isSelected() {
		return selected;
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	void addListener(@NotNull ChangeListener listener) {
		listeners.add(listener);
	}

	void removeListener(@NotNull ChangeListener listener) {
		listeners.remove(listener);
	}

	private void fire(@NotNull String property) {
		for (ChangeListener listener : listeners) {
			listener.propertyChanged(property);
		}
	}
}
