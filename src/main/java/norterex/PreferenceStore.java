/*
 * Keeps each listener registered under a single key and, on notifyChanged, calls the listeners
 * whose key matches. Adding a listener that is already registered replaces its key.
 */
package norterex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public final class PreferenceStore {
	private final Map<SettingsListener, String> listeners = new ConcurrentHashMap<>();

	void addListener(@NotNull String key, @NotNull SettingsListener listener) {
		listeners.put(listener, key);
	}

	void removeListener(@NotNull SettingsListener listener) {
		listeners.remove(listener);
	}

	void notifyChanged(@NotNull String key) {
		// Matches are collected first and called afterwards, so the callbacks run outside the
		// iteration over the listener map.
		final List<SettingsListener> matching = new CopyOnWriteArrayList<>();
		listeners.forEach((listener, listenerKey) -> {
			if (listenerKey.equals(key)) {
				matching.add(listener);
			}
		});
		for (SettingsListener listener : matching) {
			listener.settingsChanged(key);
		}
	}
}
