/*
 * The four filter modes used by the filter settings and state.
 */
package norterex;

enum FilterMode {
	NONE, ALL, MINE, MINE_AND_UNASSIGNED
}
