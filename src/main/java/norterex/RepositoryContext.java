/*
 * Declares an empty package-private class with no members.
 */
package norterex;

final class RepositoryContext {
}
