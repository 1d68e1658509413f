/*
 * Enumerates the two project context choices, NONE and DEFAULT.
 */
package norterex;

public enum ProjectContext {
    NONE, DEFAULT
}
