/*
 * Run lifecycle state; every state other than RUNNING counts as finished.
 */
package norterex;

public enum RunState {
	RUNNING,
	COMPLETED,
	FAILED,
	CANCELLED;

	public boolean isFinished() {
		return this != RUNNING;
	}

	public boolean isRunning() {
		return this == RUNNING;
	}
}
