/*
 * Declares a final class that holds no state and has no members.
 */
package norterex;

final class TaskContext {
}
