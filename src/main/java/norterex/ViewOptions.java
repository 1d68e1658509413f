/*
 * Declares a final class with no members.
 */
package norterex;

final class ViewOptions {
}
