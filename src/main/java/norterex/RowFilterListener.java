/*
 * Callback told when a row filter turns on or off, or is reset.
 */
package norterex;

interface RowFilterListener {
	void filterChanged(boolean active);

	void filterReset();
}
