/*
 * Output listener that hands each line from the Codex process to its CodexSession; the runner
 * argument is not stored.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class SteeringForwarder implements OutputListener {
     final CodexSession session;

    SteeringForwarder(CodexTurnRunner codexTurnRunner, CodexSession codexSession) {
        this.session = codexSession;
    }

    @Override
    public void onLine(@NotNull OutputLine line) throws IOException {
        session.handleLine(line);
    }
}
