/*
 * Declares a unit of work that takes no arguments and returns no result.
 */
package norterex;

interface Task {
	void run();
}
