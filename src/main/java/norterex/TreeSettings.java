/*
 * Declares a public final class with no members.
 */
package norterex;

public final class TreeSettings {
}
