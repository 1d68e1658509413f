/*
 * Declares an empty package-private class with no members; RepoTab passes a new instance to the
 * controller.
 */
package norterex;

final class RevisionContext {
}
