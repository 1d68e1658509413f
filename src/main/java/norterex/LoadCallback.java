/*
 * Receives a loaded graph object and answers with a boolean result.
 */
package norterex;

@FunctionalInterface
interface LoadCallback {
	boolean loaded(Object graph);
}
