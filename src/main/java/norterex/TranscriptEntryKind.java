/*
 * Names the fourteen kinds a transcript entry can have, from PROMPT to OTHER.
 */
package norterex;

enum TranscriptEntryKind {
   PROMPT,
   LAUNCH_PARAMETERS,
   LAUNCHER,
   TOOL_USE,
   BASH,
   ASSISTANT_OUTPUT,
   REASONING,
   PLAN_UPDATE,
   WEB_SEARCH,
   MCP_TOOL,
   FILE_CHANGE,
   STDERR,
   TERMINAL,
   OTHER;

}
