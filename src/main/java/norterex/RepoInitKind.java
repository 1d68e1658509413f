/*
 * Marks whether a new tab's repository is being inited or cloned; with a kind given, RepoWindow
 * can show its clone area.
 */
package norterex;

enum RepoInitKind {initing, cloning}
