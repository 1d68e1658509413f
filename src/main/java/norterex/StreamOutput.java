/*
 * Anything that can report a stream name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface StreamOutput {
	@NotNull
	String name();
}
