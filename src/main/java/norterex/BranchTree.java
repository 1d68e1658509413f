/*
 * Declares a final class that has no fields or methods.
 */
package norterex;

final class BranchTree {
}
