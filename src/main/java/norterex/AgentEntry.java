/*
 * One provider in its five roles, built from one object that implements all of them.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** One provider in its five roles. */
public record AgentEntry(@NotNull AgentBackend agent,
                         @NotNull AgentExtension extension,
                         @NotNull ProviderSettings settings,
                         @NotNull AgentSessionFactory sessionFactory,
                         @NotNull AgentOutputInterpreter interpreter) {
	/**
	 * All four role fields are the provider itself, and the interpreter is made by the provider
	 * from itself.
	 */
	@NotNull
	public static <P extends AgentBackend & AgentExtension & ProviderSettings & AgentSessionFactory & OutputInterpreterFactory> AgentEntry of(@NotNull P provider) {
		return new AgentEntry(provider, provider, provider, provider, provider.create(provider));
	}
}
