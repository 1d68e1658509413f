package norterex;

/** All agent providers behind one object that hands each call to the provider named in it. */
public interface AgentCatalog extends BackendRegistry, OutputInterpreterFactory, AgentSessionFactory, ProviderSettings, AgentExtension {
}
