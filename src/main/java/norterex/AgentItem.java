package norterex;

/** An entry of an interpreted agent output. */
public interface AgentItem {
}
