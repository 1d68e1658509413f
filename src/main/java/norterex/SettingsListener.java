/*
 * Notified with the key of each setting that changed.
 */
package norterex;

@FunctionalInterface
interface SettingsListener {
	void settingsChanged(String key);
}
