/*
 * Declares a final class with no fields or methods.
 */
package norterex;

final class GraphContext {
}
