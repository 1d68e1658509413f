package norterex;

/**
 * tool 呼出 item の種別。
 */
public enum EntryKind {
  COMMAND,
  TOOL,
  SUB_AGENT
}
