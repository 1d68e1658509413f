/*
 * Whether a run starts a new conversation or resumes an existing one.
 */
package norterex;

public enum RunMode {
	NEW,
	RESUME
}
