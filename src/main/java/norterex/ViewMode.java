/*
 * Lists six view modes, with lowercase constant names.
 */
package norterex;

enum ViewMode {
	history, wt, agent, refs, stashes, reflog
}
