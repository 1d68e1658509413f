/*
 * Callback told whether a filter became active or inactive.
 */
package norterex;

@FunctionalInterface
interface FilterChangeListener {
	void filterChanged(boolean active);
}
