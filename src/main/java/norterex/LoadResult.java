/*
 * Says whether a load updated something or left it unchanged.
 */
package norterex;

enum LoadResult {
	updated, unchanged
}
