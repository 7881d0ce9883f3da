// Stand-in for the API gateway, its OAuth2 token endpoint and the chat and embedding service behind it, on localhost.
package stubs;

import com.dataiku.dip.utils.JF;
import com.google.gson.*;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class Gateway {
	public final HttpServer server;
	public final Map<String, Long> tokens = new ConcurrentHashMap<>();
	public long tokenLifetimeS = 3600;
	public final List<Headers> headers = new CopyOnWriteArrayList<>();
	public final List<JsonObject> bodies = new CopyOnWriteArrayList<>();
	private final String key, keyHeader, clientId, clientSecret;

	public Gateway(JsonObject settings, int port) throws IOException {
		JsonObject config = settings.getAsJsonObject("config"), plugin = settings.getAsJsonObject("pluginConfig");
		JsonObject credentials = config.getAsJsonObject("entra_id_oauth_client_credentials");
		// The connection's per-user OAuth setting is accepted as a bearer token that never
		// expires; tokens issued by Entra ID expire.
		tokens.put(config.getAsJsonObject("entra_id_oauthperuser").get("entraid_oauth").getAsString(), Long.MAX_VALUE);
		key = credentials.get("subscription_key").getAsString();
		clientId = credentials.get("client_id").getAsString();
		clientSecret = credentials.get("client_secret").getAsString();
		keyHeader = plugin.get("subscription_header_name").getAsString().replaceAll("[^\\w-]+", "");
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", x -> {
			try {
				handle(x);
			} catch (RuntimeException e) {
				// Runtime failures, such as content sent as an array of parts, answer 400 with a
				// string under error, where the chat API nests an object with a message.
				send(x, 400, e.toString());
			}
			x.close();
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		JsonObject settings = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
		int port = URI.create(settings.getAsJsonObject("config").get("endpoint_url").getAsString()).getPort();
		new Gateway(settings, port);
		System.out.println("Listening on port " + port);
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Headers h = x.getRequestHeaders();
		if (path.endsWith("/token")) {
			Map<String, List<String>> form = URLUtils.parseParameters(body);
			if (List.of("client_credentials").equals(form.get("grant_type")) && List.of(clientId).equals(form.get("client_id")) && List.of(clientSecret).equals(form.get("client_secret"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, System.currentTimeMillis() + tokenLifetimeS * 1000);
				send(x, 200, JF.obj().with("access_token", token).with("token_type", "Bearer").with("expires_in", tokenLifetimeS).get());
			} else {
				send(x, 401, "invalid_client");
			}
			return;
		}
		String auth = String.valueOf(h.getFirst("Authorization"));
		if (!key.equals(h.getFirst(keyHeader)) || !auth.startsWith("Bearer ") || tokens.getOrDefault(auth.substring(7), 0L) < System.currentTimeMillis()) {
			send(x, 401, "Unauthorized");
			return;
		}
		JsonObject q = JsonParser.parseString(body).getAsJsonObject();
		headers.add(h);
		bodies.add(q);
		if (path.endsWith("/embeddings")) {
			String text = q.get("input").getAsString();
			double[] vector = new double[8];
			for (int i = 0; i < text.length(); i++) {
				vector[i % 8] += text.charAt(i) * (i + 1) % 101 / 100.0;
			}
			send(x, 200, JF.obj().with("data", List.of(JF.obj().with("embedding", vector).get())).with("usage", usage(words(text).length, 0)).get());
			return;
		}
		// Tokens here are whitespace-separated words, not model tokens, so usage counts and the
		// max_tokens cut differ from the real service.
		int prompt = 0;
		String last = "";
		for (JsonElement m : q.getAsJsonArray("messages")) {
			String content = m.getAsJsonObject().get("content").getAsString();
			prompt += words(content).length;
			last = m.getAsJsonObject().get("role").getAsString().equals("user") ? content : last;
		}
		// Only the word forbidden in the last user message causes a refusal, else the reply echoes
		// that message; temperature, stop, tools and response_format are ignored.
		boolean refused = last.matches("(?is).*\\bforbidden\\b.*");
		String[] reply = words(refused ? "I can't help with that." : "You said: " + last);
		JsonElement limit = q.has("max_completion_tokens") ? q.get("max_completion_tokens") : q.get("max_tokens");
		String finish = "stop", field = refused ? "refusal" : "content";
		if (limit != null && limit.getAsInt() < reply.length) {
			reply = Arrays.copyOf(reply, limit.getAsInt());
			finish = "length";
		}
		JsonObject usage = usage(prompt, reply.length);
		if (!q.has("stream") || !q.get("stream").getAsBoolean()) {
			send(x, 200, choices("message", JF.obj().with(field, String.join(" ", reply)).get(), finish).with("usage", usage).get());
			return;
		}
		x.getResponseHeaders().set("Content-Type", "text/event-stream");
		x.sendResponseHeaders(200, 0);
		OutputStream out = x.getResponseBody();
		for (int i = 0; i < reply.length; i++) {
			event(out, choices("delta", JF.obj().with(field, (i > 0 ? " " : "") + reply[i]).get(), null).get());
		}
		event(out, choices("delta", new JsonObject(), finish).get());
		if (q.has("stream_options") && q.getAsJsonObject("stream_options").get("include_usage").getAsBoolean()) {
			event(out, JF.obj().with("choices", List.of()).with("usage", usage).get());
		}
		event(out, "[DONE]");
	}

	private static String[] words(String s) {
		return s.isBlank() ? new String[0] : s.trim().split("\\s+");
	}

	private static JsonObject usage(int prompt, int completion) {
		return JF.obj().with("prompt_tokens", prompt).with("completion_tokens", completion).with("total_tokens", prompt + completion).get();
	}

	private static JF.ObjectBuilder choices(String key, JsonObject value, String finish) {
		return JF.obj().with("choices", List.of(JF.obj().with(key, value).with("finish_reason", finish).get()));
	}

	private static void event(OutputStream out, Object data) throws IOException {
		out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void send(HttpExchange x, int status, Object body) throws IOException {
		byte[] bytes = (status / 100 == 2 ? body : JF.obj().with("error", body).get()).toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, bytes.length);
		x.getResponseBody().write(bytes);
	}
}
