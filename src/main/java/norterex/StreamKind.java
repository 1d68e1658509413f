/*
 * Identifies the output stream a line came from: standard output or standard error.
 */
package norterex;

public enum StreamKind {
	STDOUT,
	STDERR,
}
