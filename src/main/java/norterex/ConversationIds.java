package norterex;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

/**
 * The Dummy agent: reads the prompt from stdin and answers it in the line format {@link DummyAgentOutput} reads,
 * after waiting the time given by {@code --delay-millis}.
 */
public final class ConversationIds {
	private ConversationIds() {
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		long delayMillis = 0;
		// The last --delay-millis wins; a trailing one with no value is ignored, and a non-number
		// throws NumberFormatException.
		for (int i = 0; i + 1 < args.length; i++) {
			if ("--delay-millis".equals(args[i])) {
				delayMillis = Long.parseLong(args[i + 1]);
			}
		}
		// UTF-8 with autoflush, so each line reaches the reader as it is printed.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
		String prompt = new String(System.in.readAllBytes(), StandardCharsets.UTF_8).strip();
		out.println(DummyAgentOutput.SESSION + UUID.randomUUID());
		out.println(DummyAgentOutput.COMMAND + "read prompt");
		// The session and command lines come out before the delay, the echoed prompt lines after
		// it.
		Thread.sleep(delayMillis);
		for (String line : prompt.lines().toList()) {
			out.println(DummyAgentOutput.OUTPUT + line);
		}
		out.println(DummyAgentOutput.EXIT + 0);
		// The message line always comes last, after the exit line.
		out.println(DummyAgentOutput.MESSAGE + (prompt.isEmpty()
				? "No prompt given."
				: "Dummy AI read " + prompt.lines().count() + " prompt line(s) in " + Path.of("").toAbsolutePath() + "."));
	}
}
