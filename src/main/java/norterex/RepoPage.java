/*
 * Names the five page kinds of a repository view.
 */
package norterex;

enum RepoPage {graph, graphFiles, branches, wtFiles, commit}
