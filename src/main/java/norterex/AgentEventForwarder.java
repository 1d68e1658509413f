package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class AgentEventForwarder implements OutputListener {
  final AgentRunRegistry launcher;
  final ChangeSource run;
  AgentEventForwarder (AgentRunRegistry launcher, ChangeSource run) {
    this.launcher = launcher;
    this.run = run;
  }
  @Override public void onLine (@NotNull OutputLine line) throws IOException {
    launcher.append(run, line);
  }
}
