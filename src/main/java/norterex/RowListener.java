/*
 * Callback told which row a given source has reached.
 */
package norterex;

@FunctionalInterface
interface RowListener {
	void rowReached(Object source, int row);
}
