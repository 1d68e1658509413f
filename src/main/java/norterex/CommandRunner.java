/*
 * Single-method query whether a command is currently being processed.
 */
package norterex;

@FunctionalInterface
interface CommandRunner {
	boolean isProcessingCommand();
}
