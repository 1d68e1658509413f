/*
 * Declares a public final class with no fields or methods.
 */
package norterex;

public final class EditorSettings {
}
