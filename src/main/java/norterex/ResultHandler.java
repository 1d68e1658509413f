/*
 * Final step of a session delete: it runs onDeleted only when DeleteSessionAction.allPathsAllowed
 * accepts the result and the action's path filter, and then it always runs onFinished.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ResultHandler implements Runnable {
	private final @NotNull DeleteSessionAction action;
	private final @NotNull DeleteResult result;
	private final @NotNull DeleteConfirmation confirmation;

	ResultHandler(@NotNull DeleteSessionAction action, @NotNull DeleteResult result, @NotNull DeleteConfirmation confirmation) {
		this.action = action;
		this.result = result;
		this.confirmation = confirmation;
	}

	@Override
	public void run() {
		if (DeleteSessionAction.allPathsAllowed(action.pathFilter, result)) {
			action.onDeleted.run();
		}
		// Runs whether or not the delete callback ran, so finish handling covers both outcomes.
		action.onFinished.run();
	}
}
