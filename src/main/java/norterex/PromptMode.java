/*
 * Three prompt modes: none, prompt, or output if running, else prompt.
 */
package norterex;

enum PromptMode { NONE, PROMPT, OUTPUT_IF_RUNNING_ELSE_PROMPT }
