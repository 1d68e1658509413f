/*
 * Gathers the agent catalog, the configuration manager, the process connector, the run registry
 * and the conversation cleanup, and wires them to one another. The constructor builds the run
 * registry and the cleanup from the same catalog and connector, and `create` supplies the default
 * registry. `open` then attaches the git-note workflow to the runs and starts pending storage
 * deletions for one repository.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/** The agent providers with their stored configurations and the process runner; the program creates it once. */
public final class AgentRuntime {
	@NotNull
	private final AgentCatalog agents;
	@NotNull
	private final AgentConfigManager configManager;
	@NotNull
	private final AgentProcessConnector processRunner;
	@NotNull
	private final AgentRunRegistry runs;
	@NotNull
	private final AgentConversationCleanup cleanup;
	@NotNull
	private final NoteStore noteStore = new NoteStore();

	private AgentRuntime(@NotNull AgentCatalog agents, @NotNull AgentConfigManager configManager, @NotNull AgentProcessConnector processRunner) {
		this.agents = agents;
		this.configManager = configManager;
		this.processRunner = processRunner;
		this.runs = new AgentRunRegistry(agents);
		// The cleanup shares the configuration manager, catalog, run registry and connector with
		// the rest of the runtime, and does its work on the common fork-join pool.
		this.cleanup = new AgentConversationCleanup(ForkJoinPool.commonPool(), configManager, agents, runs, new LockGuardFactory(), processRunner);
		// `getCurrent` returns a display only on a thread that owns one, so the finish beep is
		// installed only when the runtime is built on the UI thread.
		Display display = Display.getCurrent();
		if (display != null) {
			BeepOnFinishSetting beepOnFinish = new BeepOnFinishSetting();
			runs.addHandler(change -> {
				// The display is checked before posting because the change can arrive after the
				// display is disposed; the setting is read at each finish, not once.
				if (change.phase() == WorkflowChange.Phase.FINISHED && beepOnFinish.getValue() && !display.isDisposed()) {
					display.asyncExec(display::beep);
				}
			});
		}
	}

	@NotNull
	static AgentRuntime create(@NotNull SettingsNode settings) {
		AgentRegistry registry = AgentRegistry.defaults();
		// The default registry fills both of the first two constructor arguments.
		return new AgentRuntime(registry, new AgentConfigManager(registry, registry, settings.resolve("agents"), settings.getDirectory()),
				new AgentProcessRunner());
	}

	@NotNull
	AgentCatalog getAgents() {
		return agents;
	}

	@NotNull
	AgentConfigManager getConfigManager() {
		return configManager;
	}

	@NotNull
	AgentProcessConnector getProcessRunner() {
		return processRunner;
	}

	/** The live agent runs. */
	@NotNull
	AgentRunRegistry getRuns() {
		return runs;
	}

	@NotNull
	AgentConversationCleanup getCleanup() {
		return cleanup;
	}

	/** The git notes the runs write, shared with the repository windows. */
	@NotNull
	NoteStore getNoteStore() {
		return noteStore;
	}

	/** Records the runs on the repository as git notes and finishes the conversation deletions an earlier start left. */
	void open(@NotNull Path repository, @NotNull Context context) {
		// Each task handed to this runner must be a `Runnable`, or the cast throws.
		final Consumer<Object> uiRunner = task -> EdtRunner.runOnUi((Runnable) task);
		// Each call adds another handler to the runs; none is removed here.
		runs.addHandler(AgentNoteWorkflow.create(runs, agents, new ClientFactory(), ForkJoinPool.commonPool(), null, noteStore, uiRunner,
				AgentNoteWorkflow.createFailureReporter(context, uiRunner)));
		try {
			cleanup.scheduleStorageDeletions(RepoHandle.open(repository));
		}
		catch (IOException e) {
			// A path that is not a repository is only logged, and `open` returns normally.
			LoggerFactory.getLogger("norterex.agent.cleanup").info("No git repository at " + repository + ": " + e.getMessage());
		}
	}
}
