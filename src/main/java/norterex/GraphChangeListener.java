/*
 * Callback run when the graph changes; it takes no arguments.
 */
package norterex;

@FunctionalInterface
interface GraphChangeListener {
	void graphChanged();
}
