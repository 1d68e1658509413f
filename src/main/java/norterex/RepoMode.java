/*
 * The six repository window modes; RepoWindow has one radio item per mode and switches its panes
 * on the current one.
 */
package norterex;

enum RepoMode {history, agent, wt, refs, stashes, reflog}
