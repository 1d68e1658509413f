/*
 * An agent backend; implementations only have to report a non-null provider id.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface AgentBackend {
	@NotNull
	String getProviderId();
}
