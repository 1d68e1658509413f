/*
 * Empty public final class with no members or behavior.
 */
package norterex;

public final class CommitSource {
}
