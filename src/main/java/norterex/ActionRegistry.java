/*
 * An empty final class; the application context holds one shared instance of it.
 */
package norterex;

public final class ActionRegistry {
}
