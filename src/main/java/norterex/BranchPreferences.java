/*
 * Declares a public final class that has no fields or methods.
 */
package norterex;

public final class BranchPreferences {
}
