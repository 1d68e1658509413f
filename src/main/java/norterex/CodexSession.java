/*
 * Each output line goes to handleLine, which passes it to the listener and then sorts JSON objects
 * from stdout into three kinds. Replies without a method go into the responses map; server
 * requests, which carry an id and a method, are answered at once; notifications update the turn id
 * or record the turn's result or failure. Methods that send a request block in request, checking
 * the map and waiting up to 100 ms at a time on the process handle. The handle must be attached
 * before anything is sent. The expected order is initialize, then launch, then steer or interrupt
 * while the turn runs, and awaitCompletion to wait for the end.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * One conversation with {@code codex app-server} over its stdin and stdout (JSON-RPC, one message a line):
 * initialize, start or resume the thread, start the turn, steer or interrupt it, and answer Codex's
 * approval requests (commands and file changes are declined; file-system permissions are granted only
 * inside the permission root).
 */
final class CodexSession {
	/**
	 * Receives every output line, JSON or not, before any parsing.
	 */
	@NotNull
	private final OutputListener listener;
	/**
	 * When null, permission requests are granted nothing.
	 */
	@Nullable
	private final Path permissionRoot;
	/**
	 * Replies keyed by their JSON-RPC id, guarded by this object's monitor. json-simple parses
	 * integer ids as Long, and ids are sent as boxed longs, so request's lookup key matches.
	 */
	private final Map<Object, JSONObject> responses = new HashMap<>();
	/**
	 * Holds the last id used; it is pre-incremented, so the first request gets 1.
	 */
	private long nextId;
	/**
	 * Set by attach; send and request use it, so attach must be called before either.
	 */
	private RunHandle handle;
	/**
	 * Set by launch from the thread the server started or resumed.
	 */
	@Nullable
	private volatile String threadId;
	/**
	 * Set by launch from the turn/start reply and again by turn/started notifications.
	 */
	@Nullable
	private volatile String turnId;
	/**
	 * Non-null once the turn has completed without failing; steer then refuses and interrupt does
	 * nothing.
	 */
	@Nullable
	private volatile JSONObject turnResult;
	/**
	 * Set when a turn completes with status failed, using the server's error message or a default
	 * text.
	 */
	@Nullable
	private volatile IOException failure;

	CodexSession(@NotNull OutputListener listener, @Nullable Path permissionRoot) {
		this.listener = listener;
		this.permissionRoot = permissionRoot;
	}

	void attach(@NotNull RunHandle handle) {
		this.handle = handle;
	}

	void handleLine(@NotNull OutputLine line) throws IOException {
		listener.onLine(line);
		// Lines from other streams, and lines that are not a JSON object, are only forwarded to
		// the listener. JSONValue.parse returns null for bad input, so the pattern test fails
		// instead of throwing.
		if (line.getStream() != StreamKind.STDOUT || !(JSONValue.parse(line.getText()) instanceof JSONObject message)) {
			return;
		}
		Object id = message.get("id");
		Object method = message.get("method");
		// Missing or non-object params become an empty object, so the branches below can call get
		// without null checks.
		JSONObject params = message.get("params") instanceof JSONObject object ? object : new JSONObject();
		// A message without a method is a reply to one of this session's requests. It is stored
		// for request to collect, and notifyAll wakes any thread waiting on this monitor.
		if (method == null) {
			synchronized (this) {
				responses.put(id, message);
				notifyAll();
			}
		} else if (id != null) {
			// A message with both a method and an id is a server request, and the answer reuses
			// that id.
			answer(id, (String) method, params);
		} else if ("turn/started".equals(method) && params.get("turn") instanceof JSONObject turn) {
			// Notifications carry no id; turn/started refreshes the id that steer and interrupt
			// use.
			turnId = (String) turn.get("id");
		} else if ("turn/completed".equals(method) && params.get("turn") instanceof JSONObject turn) {
			// The result or failure is set under the monitor before notifyAll, so
			// awaitCompletion's loop sees it when it wakes.
			synchronized (this) {
				if ("failed".equals(turn.get("status"))) {
					// Example: a failed turn whose error object has the message "x" stores
					// IOException("x"); if the error object is missing, the default text is used.
					String error = turn.get("error") instanceof JSONObject details ? (String) details.get("message") : null;
					failure = new IOException(error != null ? error : "The Codex turn failed.");
				} else {
					turnResult = turn;
				}
				notifyAll();
			}
		}
	}

	/**
	 * Sends the initialize request with client info and a null capabilities value, which
	 * serialises as JSON null, and blocks for the reply. It then sends the initialized
	 * notification, which has no id and gets no reply.
	 */
	void initialize(@NotNull String version) throws IOException {
		request("initialize", object("clientInfo", object("name", "norterex", "title", "NorteRex", "version", version), "capabilities", null));
		send(object("method", "initialized"));
	}

	/**
	 * Starts a new thread when the spec has no thread id; otherwise it resumes that thread with
	 * excludeTurns set. It then starts a turn on the thread. Each request blocks until the server
	 * answers.
	 */
	void launch(@NotNull CodexLaunchSpec spec) throws IOException {
		JSONObject params = object("cwd", spec.workingDirectory(), "model", spec.model());
		if (spec.threadId() != null) {
			params.put("threadId", spec.threadId());
			params.put("excludeTurns", true);
		}
		JSONObject thread = (JSONObject) request(spec.threadId() == null ? "thread/start" : "thread/resume", params).get("thread");
		threadId = (String) thread.get("id");
		// The prompt is wrapped by input into a one-element text array, and the reasoning effort
		// is sent as given.
		JSONObject turn = (JSONObject) request("turn/start", object("threadId", threadId, "input", input(spec.prompt()),
				"effort", spec.reasoningEffort())).get("turn");
		turnId = (String) turn.get("id");
	}

	void steer(@NotNull String prompt) throws IOException {
		// turnId is read once into a local, so the check and expectedTurnId use the same value
		// even if a notification changes the field in between.
		String turn = turnId;
		// Throws before any turn id is known and after a turn has completed.
		if (turn == null || turnResult != null) {
			throw new IOException("No Codex turn is running.");
		}
		request("turn/steer", object("threadId", threadId, "input", input(prompt), "expectedTurnId", turn));
	}

	void interrupt() throws IOException {
		// Does nothing unless a turn id is known and no result has been recorded.
		if (turnId != null && turnResult == null) {
			request("turn/interrupt", object("threadId", threadId, "turnId", turnId));
		}
	}

	void awaitCompletion(long timeoutMs) throws IOException {
		// The deadline is computed once, and each wait uses only the time left, so early wake-ups
		// do not extend the total.
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (this) {
			// Returns normally on success and on failure alike; callers must check getFailure
			// afterwards.
			while (turnResult == null && failure == null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new IOException("Codex did not end the turn in time.");
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					// Restores the interrupt flag before turning the interruption into an
					// IOException.
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted while waiting for Codex", e);
				}
			}
		}
	}

	/** The completed turn, or null while it runs or when it failed. */
	@Nullable
	Object getTurnResult() {
		return turnResult;
	}

	@Nullable
	IOException getFailure() {
		return failure;
	}

	/**
	 * Drops replies nobody collected; it does not touch the process handle or the turn fields.
	 */
	synchronized void dispose() {
		responses.clear();
	}

	@NotNull
	private JSONObject request(@NotNull String method, @NotNull JSONObject params) throws IOException {
		long id;
		// The id is incremented under the monitor, so concurrent requests get distinct ids.
		synchronized (this) {
			id = ++nextId;
		}
		send(object("id", id, "method", method, "params", params));
		// Each pass checks the map under the monitor, then waits up to 100 ms on the process
		// handle; the loop ends only with a reply or an exception.
		while (true) {
			synchronized (this) {
				JSONObject response = responses.remove(id);
				if (response != null) {
					// A JSON-RPC error reply becomes an IOException that names the method. A reply
					// without an object result yields an empty object.
					if (response.get("error") instanceof JSONObject error) {
						throw new IOException("Codex rejected " + method + ": " + error.get("message"));
					}
					return response.get("result") instanceof JSONObject result ? result : new JSONObject();
				}
			}
			// A non-null result of waitFor is treated as the process having exited. The map is
			// checked once more, because the reply may have arrived just before the exit, and only
			// then does the request fail.
			if (handle.waitFor(100L) != null) {
				synchronized (this) {
					if (responses.containsKey(id)) {
						continue;
					}
				}
				throw new IOException("Codex exited before it answered " + method + ".");
			}
		}
	}

	private void answer(@NotNull Object id, @NotNull String method, @NotNull JSONObject params) throws IOException {
		JSONObject result = switch (method) {
			// Permission grants are scoped to the current turn.
			case "item/commandExecution/requestApproval", "item/fileChange/requestApproval" -> object("decision", "decline");
			case "item/permissions/requestApproval" -> object("permissions", grant(params.get("permissions")), "scope", "turn");
			// Any other server request gets the JSON-RPC method-not-found code -32601, so every
			// request still receives a reply.
			default -> null;
		};
		send(result != null
				? object("id", id, "result", result)
				: object("id", id, "error", object("code", -32601L, "message", "NorteRex does not support " + method + ".")));
	}

	/** The requested file-system permissions if all their paths lie inside the permission root, else none. */
	@NotNull
	private JSONObject grant(@Nullable Object requested) {
		// Nothing is granted when there is no root, when the request is not an object, when any
		// network permission is present, or when there is no fileSystem object.
		if (permissionRoot == null || !(requested instanceof JSONObject permissions) || permissions.get("network") != null
				|| !(permissions.get("fileSystem") instanceof JSONObject fileSystem)) {
			return new JSONObject();
		}
		// Every path under read and write must lie inside the root, and a single path outside
		// denies the whole request. Example: with root /work, the paths /work/a and /tmp/b give an
		// empty grant.
		for (Object key : List.of("read", "write")) {
			if (fileSystem.get(key) instanceof JSONArray paths) {
				for (Object path : paths) {
					if (!isInsideRoot(String.valueOf(path))) {
						return new JSONObject();
					}
				}
			}
		}
		// A request with an entries field is denied as a whole, since its contents are not checked
		// above. Otherwise the fileSystem object is granted exactly as received.
		return fileSystem.get("entries") == null ? object("fileSystem", fileSystem) : new JSONObject();
	}

	private boolean isInsideRoot(@NotNull String path) {
		try {
			Path root = Preconditions.checkNotNull(permissionRoot).toAbsolutePath().normalize();
			// Both paths are made absolute and normalised, so /work/sub/../x counts as inside
			// /work and /work/../etc does not. Path.startsWith compares whole name elements, so
			// /workshop is not inside /work. Relative paths resolve against the JVM's working
			// directory.
			return Path.of(path).toAbsolutePath().normalize().startsWith(root);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Synchronized so that lines from concurrent senders are never interleaved on stdin; the
	 * trailing newline ends the message.
	 */
	private synchronized void send(@NotNull JSONObject message) throws IOException {
		handle.writeInput((message.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a one-element input array holding a single text item with an empty text_elements
	 * array.
	 */
	@NotNull
	private static JSONArray input(@NotNull String text) {
		JSONArray input = new JSONArray();
		input.add(object("type", "text", "text", text, "text_elements", new JSONArray()));
		return input;
	}

	/**
	 * Pairs arguments as key, value, key, value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the missing value. A null value is stored and serialises
	 * as JSON null.
	 */
	@NotNull
	private static JSONObject object(@NotNull Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}
}
