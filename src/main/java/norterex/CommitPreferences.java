/*
 * Empty public final class, taken as a parameter by CommitDetails constructors.
 */
package norterex;

public final class CommitPreferences {
}
