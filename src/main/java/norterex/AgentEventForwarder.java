/*
 * Forwards each output line an agent session emits to the run registry, which appends it to the
 * live run it was built for.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class AgentEventForwarder implements OutputListener {
  final AgentRunRegistry runs;
  final LiveAgentRun run;
  AgentEventForwarder (AgentRunRegistry runs, LiveAgentRun run) {
    this.runs = runs;
    this.run = run;
  }
  @Override public void onLine (@NotNull OutputLine line) throws IOException {
    runs.append(run, line);
  }
}
