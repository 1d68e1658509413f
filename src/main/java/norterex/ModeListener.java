/*
 * Notified through modeChanged, without arguments, when a mode changes.
 */
package norterex;

interface ModeListener {
	void modeChanged();
}
