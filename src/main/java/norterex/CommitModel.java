/*
 * Empty final class with no members or behavior.
 */
package norterex;

final class CommitModel {
}
