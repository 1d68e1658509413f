/*
 * Repeating poll loop built on PollScheduler. Each tick refreshes through the callback and asks
 * the network service about the repository's remotes. When that check returns true it refreshes
 * again, then schedules the next tick. The running flag, shared by start, stop and tick, stops the
 * chain.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class PollTimer {
	private final PollTimerCallback callback;
	private final NetworkService network;
	private final CredentialStore credentials;
	private final ProxySettings proxy;
	private final HostingAccounts accounts;
	private final PollScheduler pollScheduler;
	/**
	 * One fixed Runnable instance, so cancel names the same object that schedule queued; a fresh
	 * method reference each time would not be matched.
	 */
	private final Runnable tick = this::tick;
	private boolean running;

	PollTimer(@NotNull PollTimerCallback callback, @NotNull MessageBus messageBus, @NotNull TaskContext localTask, @NotNull TaskContext remoteTask,
	          @NotNull NetworkService network, @NotNull CredentialStore credentials, @NotNull ProxySettings proxy, @NotNull HostingAccounts accounts,
	          @NotNull RepoRegistry registry, @NotNull CommitFormatter formatter, @NotNull ActivityLog eventLog, @NotNull Scheduler scheduler,
	          @NotNull PollScheduler pollScheduler) {
		this.callback = callback;
		this.network = network;
		this.credentials = credentials;
		this.proxy = proxy;
		this.accounts = accounts;
		this.pollScheduler = pollScheduler;
	}

	void start() {
		// The guard keeps repeated start calls from queuing a second chain of ticks.
		if (!running) {
			running = true;
			pollScheduler.schedule(tick);
		}
	}

	void stop() {
		running = false;
		pollScheduler.cancel(tick);
	}

	private void tick() {
		// A tick already queued when stop ran ends here without rescheduling.
		if (!running) {
			return;
		}
		callback.poll();
		if (network.checkRemotes(callback.getLocation(), credentials, proxy, accounts)) {
			callback.poll();
		}
		pollScheduler.schedule(tick);
	}
}
