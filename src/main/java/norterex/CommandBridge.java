/*
 * Callback that CommandContext's finish calls once a git command's result is handled.
 */
package norterex;

interface CommandBridge {
	void commandFinished();
}
