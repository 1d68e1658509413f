// Stand-in for the OpenAI model service that the Codex CLI calls (the streaming Responses API), on loopback only.
package norterex.stub;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Answers each POST to {@code .../responses} with a streamed assistant message made from the last user text:
 * {@code "Echo: <text>"}; a text {@code "run: <command>"} (or {@code "write: <file> <line>"}) first asks Codex
 * to run the command (or add the file) through its {@code exec} tool and then reports the tool's output. Codex is pointed at it with
 * {@code -c model_provider=stub -c model_providers.stub={name="stub",base_url="http://127.0.0.1:<port>/v1",wire_api="responses"}}.
 */
public final class ModelServiceStub implements AutoCloseable {
	private final HttpServer server;
	private final AtomicInteger ids = new AtomicInteger();
	private final List<String> prompts = new ArrayList<>();

	private ModelServiceStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "model-service-stub");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	public static ModelServiceStub start(int port) throws IOException {
		return new ModelServiceStub(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The Codex arguments (in the quoting of NorteRex's Codex arguments setting) that send Codex to this service. */
	public String getCodexArguments() {
		return "-c model_provider=stub -c 'model_providers.stub={name=\"stub\",base_url=\"http://127.0.0.1:" + getPort()
				+ "/v1\",wire_api=\"responses\"}'";
	}

	public synchronized List<String> getPrompts() {
		return List.copyOf(prompts);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ModelServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(stub.getCodexArguments());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			// No API key or other header is checked in this stub, unlike the OpenAI service, which
			// rejects unauthenticated requests.
			if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/responses")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			JSONObject request;
			try {
				request = (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
			} catch (ParseException e) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			String responseId = "resp_" + ids.incrementAndGet();
			send(out, object("type", "response.created", "response", object("id", responseId)));
			// The model, instructions and tool list in the request are ignored in this stub; only
			// the input items shape the answer.
			JSONObject item = answer((JSONArray) request.get("input"));
			if ("message".equals(item.get("type"))) {
				String text = (String) ((JSONObject) ((JSONArray) item.get("content")).getFirst()).get("text");
				send(out, object("type", "response.output_item.added", "output_index", 0, "item", object("type", "message", "role", "assistant", "id", item.get("id"), "content", new JSONArray())));
				for (String part : text.split("(?<= )")) {
					send(out, object("type", "response.output_text.delta", "item_id", item.get("id"), "output_index", 0, "content_index", 0, "delta", part));
				}
			}
			send(out, object("type", "response.output_item.done", "output_index", 0, "item", item));
			// Token usage is fixed in this stub, whereas the real service reports counts for the
			// actual request and output.
			send(out, object("type", "response.completed", "response", object("id", responseId, "usage",
					object("input_tokens", 10, "input_tokens_details", object("cached_tokens", 0),
							"output_tokens", 5, "output_tokens_details", object("reasoning_tokens", 0), "total_tokens", 15))));
		}
	}

	private JSONObject answer(JSONArray input) {
		Object last = input.getLast();
		String id = "item_" + ids.incrementAndGet();
		if (last instanceof JSONObject output && String.valueOf(output.get("type")).endsWith("call_output")) {
			return message(id, "Command output: " + text(output.get("output")).strip());
		}
		String prompt = "";
		for (Object element : input) {
			JSONObject entry = (JSONObject) element;
			if ("message".equals(entry.get("type")) && "user".equals(entry.get("role"))) {
				String text = text(entry.get("content"));
				if (!text.startsWith("<")) {
					prompt = text;
				}
			}
		}
		synchronized (this) {
			prompts.add(prompt);
		}
		String code = null;
		if (prompt.startsWith("run: ")) {
			code = "const r = await tools.exec_command({cmd: " + JSONValue.toJSONString(prompt.substring(5)) + "}); text(r);";
		} else if (prompt.startsWith("write: ") && prompt.indexOf(' ', 7) > 0) {
			int space = prompt.indexOf(' ', 7);
			String patch = "*** Begin Patch\n*** Add File: " + prompt.substring(7, space) + "\n+" + prompt.substring(space + 1) + "\n*** End Patch";
			code = "text(await tools.apply_patch(" + JSONValue.toJSONString(patch) + "));";
		}
		if (code != null) {
			return object("type", "custom_tool_call", "id", id, "call_id", "call_" + id, "name", "exec", "input", code, "status", "completed");
		}
		return message(id, "Echo: " + prompt);
	}

	private static JSONObject message(String id, String text) {
		return object("type", "message", "role", "assistant", "id", id,
				"content", array(object("type", "output_text", "text", text, "annotations", new JSONArray())));
	}

	private static String text(Object content) {
		if (content instanceof JSONArray parts) {
			StringBuilder text = new StringBuilder();
			for (Object part : parts) {
				text.append(text(part));
			}
			return text.toString();
		}
		if (content instanceof JSONObject part) {
			return text(part.get("text"));
		}
		return content == null ? "" : content.toString();
	}

	private static void send(OutputStream out, JSONObject event) throws IOException {
		out.write(("event: " + event.get("type") + "\ndata: " + event.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	@SuppressWarnings("unchecked")
	private static JSONObject object(Object... keysAndValues) {
		Map<Object, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		JSONObject object = new JSONObject();
		object.putAll(map);
		return object;
	}

	@SuppressWarnings("unchecked")
	private static JSONArray array(Object... values) {
		JSONArray array = new JSONArray();
		array.addAll(List.of(values));
		return array;
	}
}
