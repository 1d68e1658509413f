package norterex;

/**
 * The kind of a tool call item.
 */
public enum EntryKind {
  /**
   * Chooses the header of an in-progress call: "$ " for commands, none for tools, "Prompt: " for
   * sub-agents.
   */
  COMMAND,
  TOOL,
  SUB_AGENT
}
