/*
 * Exercises the plug-in end to end against a local Gateway server that issues OAuth2 tokens,
 * checks request headers and answers chat and embedding calls, counting whitespace-separated words
 * as tokens. Before each test, start() loads the settings file and points the chat endpoint and
 * token URL at the gateway's free port. plugin() then builds a fresh plug-in from the current
 * settings, so a test edits config first and calls plugin() after. The gateway records the headers
 * and body of each chat or embedding request it accepts, and the assertions read these back by
 * index.
 */
package com.ellenex.llm;

import static org.junit.jupiter.api.Assertions.*;

import com.dataiku.dip.custom.PluginSettingsResolver.ResolvedSettings;
import com.dataiku.dip.llm.LLMStructuredRef;
import com.dataiku.dip.llm.online.LLMClient.*;
import com.dataiku.dip.resourceusage.ComputeResourceUsage;
import com.dataiku.dip.utils.JSON;
import com.google.gson.*;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;
import stubs.Gateway;

class PluginTest {
	/**
	 * config is the object nested inside settings, so changes made through it reach the settings
	 * that plugin() converts.
	 */
	JsonObject settings, config;
	Gateway gateway;
	String url;

	@BeforeEach
	void start() throws IOException {
		// The path is relative, so tests must run with the project directory as the working
		// directory.
		settings = JsonParser.parseString(Files.readString(Path.of("stubs/settings.json"))).getAsJsonObject();
		config = settings.getAsJsonObject("config");
		// This is set before the Gateway is built because the Gateway reads the header name only
		// in its constructor; it strips the space and the '!', leaving Ocp-ApimSubscription-Key.
		settings.getAsJsonObject("pluginConfig").addProperty("subscription_header_name", "Ocp-Apim Subscription-Key!");
		// Port 0 lets the system pick a free port, which the next line reads back.
		gateway = new Gateway(settings, 0);
		url = "http://localhost:" + gateway.server.getAddress().getPort();
		config.addProperty("endpoint_url", url + "/chat/completions");
		config.getAsJsonObject("entra_id_oauth_client_credentials").addProperty("token_endpoint", url + "/token");
	}

	@AfterEach
	void stop() {
		gateway.server.stop(0);
	}

	/**
	 * Builds a new plug-in from the settings as they stand, so config edits must come before this
	 * call.
	 */
	azureOpenAIAPIMElleNexPlugin plugin() {
		azureOpenAIAPIMElleNexPlugin p = new azureOpenAIAPIMElleNexPlugin();
		p.init(new Gson().fromJson(settings, ResolvedSettings.class));
		return p;
	}

	static List<CompletionQuery> chat(String... texts) {
		// The text is pasted unescaped into single-quoted JSON, so it must not contain a quote.
		// The empty settings object leaves every completion setting null for tests to set.
		return Arrays.stream(texts).map(t -> JSON.parse("{'messages': [{'role': 'user', 'content': '" + t + "'}], 'settings': {}}", CompletionQuery.class)).toList();
	}

	static List<EmbeddingQuery> embedding(String... texts) {
		return Arrays.stream(texts).map(t -> JSON.parse("{'text': '" + t + "'}", EmbeddingQuery.class)).toList();
	}

	/**
	 * The index counts only the chat and embedding requests the gateway accepted, in arrival
	 * order; token requests are not recorded.
	 */
	String header(int request, String name) {
		return gateway.headers.get(request).getFirst(name);
	}

	@Test
	void clientCredentialsTokenIsFetchedOnceAndSent() throws Exception {
		plugin().completeBatch(chat("a", "b"));
		// The gateway starts with one entry, the per-user token, so a size of two means a single
		// client-credentials token served both queries.
		assertEquals(2, gateway.tokens.size());
		assertEquals(header(0, "Authorization"), header(1, "Authorization"));
		assertNotEquals("Bearer sample-user-token", header(0, "Authorization"));
		// The next token expires at the gateway after one second, so after the sleep the call
		// passes only if the plug-in obtains a new one.
		gateway.tokenLifetimeS = 1;
		azureOpenAIAPIMElleNexPlugin p = plugin();
		Thread.sleep(1100);
		p.completeBatch(chat("c"));
		config.getAsJsonObject("entra_id_oauth_client_credentials").addProperty("client_secret", "wrong");
		// The gateway answers the wrong secret with 401 and error code invalid_client, so init
		// itself must fail, with the token error as the cause.
		assertTrue(assertThrows(RuntimeException.class, this::plugin).getCause().getMessage().contains("invalid_client"));
	}

	@Test
	void perUserTokenIsSent() throws IOException {
		config.addProperty("auth_type", "OAUTH2_PER_USER");
		plugin().completeBatch(chat("a"));
		assertEquals("Bearer sample-user-token", header(0, "Authorization"));
	}

	@Test
	void everyRequestIsStamped() throws IOException {
		plugin().completeBatch(chat("a", "b"));
		// The gateway looks for the key under the configured name with every character other than
		// letters, digits, underscores and dashes removed.
		assertEquals("sample-subscription-key", header(0, "Ocp-ApimSubscription-Key"));
		assertTrue(header(0, "x-correlation-id").startsWith("dataiku-"));
		assertNotEquals(header(0, "x-correlation-id"), header(1, "x-correlation-id"));
		assertEquals("sample-client", header(0, "Client-ID"));
	}

	@Test
	void completeBatchAnswersEachQueryWithTokensAndCost() throws IOException {
		List<SimpleCompletionResponse> r = plugin().completeBatch(chat("hello world", "bye"));
		assertEquals("You said: bye", r.get(1).text);
		// "hello world" gives 2 prompt tokens and "You said: hello world" gives 4. 2.7E-6 is 2 ×
		// 0.00015/1000 + 4 × 0.0006/1000, the prompt and completion prices in the stub price
		// table's chat row.
		assertEquals("{\"text\":\"You said: hello world\",\"finish_reason\":\"stop\",\"prompt_tokens\":2,\"completion_tokens\":4,\"estimated_cost\":2.7E-6}", JSON.json(r.get(0)));
		// "a forbidden topic" is 3 words; the gateway puts its answer in the refusal field instead
		// of content.
		RefusalException e = assertThrows(RefusalException.class, () -> plugin().completeBatch(chat("a forbidden topic")));
		assertEquals(3, e.promptTokens);
		assertTrue(e.estimatedCost > 0);
	}

	@Test
	void streamForwardsChunksThenFooterOrRefusal() throws Exception {
		StringBuilder text = new StringBuilder();
		List<StreamedCompletionResponseFooter> footers = new ArrayList<>();
		StreamedCompletionResponseConsumer consumer = new StreamedCompletionResponseConsumer() {
			public void onStreamStarted() {}
			// '|' marks chunk boundaries; the gateway sends one word per event, with a leading
			// space on every word but the first.
			public void onStreamChunk(StreamedCompletionResponseChunk chunk) { text.append(chunk.text).append('|'); }
			public void onStreamComplete(StreamedCompletionResponseFooter footer) { footers.add(footer); }
		};
		azureOpenAIAPIMElleNexPlugin p = plugin();
		p.streamComplete(chat("hello world").get(0), consumer);
		// total_tokens 6 is 2 prompt plus 4 completion words, which the gateway reports only in
		// its closing usage event.
		assertEquals("{\"finish_reason\":\"stop\",\"prompt_tokens\":2,\"completion_tokens\":4,\"total_tokens\":6,\"estimated_cost\":2.7E-6}", JSON.json(footers.get(0)));
		assertEquals(1, assertThrows(RefusalException.class, () -> p.streamComplete(chat("forbidden").get(0), consumer)).promptTokens);
		// A refused stream must end with the exception and add no footer.
		assertEquals(1, footers.size());
		// This is checked after both streams. The finish and usage events carry no content, and
		// the refused stream added nothing, so only the four words appear.
		assertEquals("You| said:| hello| world|", text.toString());
	}

	@Test
	void embedBatchGivesOneVectorPerText() throws IOException {
		config.addProperty("endpoint_url", url + "/embeddings");
		// The stub price for this model is 0.00002 per 1K tokens, so "one two" costs 2 ×
		// 0.00002/1000 = 4.0E-8.
		config.addProperty("model", "text-embedding-3-small");
		List<SimpleEmbeddingResponse> r = plugin().embedBatch(embedding("one two", "three"), new EmbeddingSettings());
		// The gateway derives each vector from the characters of its text, so different texts give
		// different vectors.
		assertFalse(Arrays.equals(r.get(0).embedding, r.get(1).embedding));
		assertEquals(2, r.get(0).promptTokens);
		assertEquals(4.0E-8, r.get(0).estimatedCost);
	}

	@Test
	void totalUsageSumsEveryCallAndLimitsFollowSettings() throws IOException {
		azureOpenAIAPIMElleNexPlugin p = plugin();
		// "a b" uses 2 prompt and 4 completion tokens and "c" uses 1 and 3, which gives the totals
		// of 3 and 7 below.
		double cost = p.completeBatch(chat("a b")).get(0).estimatedCost + p.completeBatch(chat("c")).get(0).estimatedCost;
		LLMStructuredRef ref = new LLMStructuredRef();
		ref.type = "CUSTOM";
		ComputeResourceUsage.LLMUsageData usage = p.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION, ref).llmUsage;
		assertEquals(3, usage.totalPromptTokens);
		assertEquals(7, usage.totalCompletionTokens);
		assertEquals(cost, usage.estimatedCostUSD, 1e-15);
		assertEquals(4, p.getMaxParallelism());
		assertEquals(2.0, p.getRetrySettings().delayScalingFactor);
	}

	@Test
	void maxTokensApiModeNamesTheOutputLimit() throws IOException {
		List<CompletionQuery> q = chat("hello world");
		// The reply "You said: hello world" has 4 words, so a limit of 2 makes the gateway cut it
		// and report length, whichever field carries the limit.
		q.get(0).settings.maxOutputTokens = 2;
		for (String mode : new String[] {"MODERN", " ", null}) {
			// Removing the key first makes the null pass test a missing key.
			config.remove("maxTokensApiMode");
			if (mode != null) {
				config.addProperty("maxTokensApiMode", mode);
			}
			assertEquals(FinishReason.LENGTH, plugin().completeBatch(q).get(0).finishReason);
			JsonObject body = gateway.bodies.get(gateway.bodies.size() - 1);
			// Only the exact value MODERN should send max_completion_tokens; a blank or missing
			// mode falls back to max_tokens.
			assertEquals("MODERN".equals(mode), body.has("max_completion_tokens"));
		}
		config.addProperty("maxTokensApiMode", "modern");
		// Lowercase is rejected at init, so the mode is matched case-sensitively.
		assertThrows(IllegalArgumentException.class, this::plugin);
	}

	@Test
	void invalidSettingsStopBeforeAnyRequest() {
		List<CompletionQuery> q = chat("a");
		q.get(0).settings.topK = 5;
		azureOpenAIAPIMElleNexPlugin p = plugin();
		assertThrows(IllegalArgumentException.class, () -> p.completeBatch(q));
		// Passing a null consumer shows that the check runs before the stream is used.
		assertThrows(IllegalArgumentException.class, () -> p.streamComplete(q.get(0), null));
		// Token requests are not recorded, so this shows only that no chat request reached the
		// gateway.
		assertTrue(gateway.headers.isEmpty());
	}

	@Test
	void embeddingAnswerWithoutExactlyOneVectorFails() {
		// This context is more specific than "/", so the server routes /two here, past the
		// gateway's auth check, and answers two vectors for one text.
		gateway.server.createContext("/two", x -> {
			byte[] b = "{\"data\": [{}, {}], \"usage\": {}}".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		config.addProperty("endpoint_url", url + "/two");
		assertThrows(IOException.class, () -> plugin().embedBatch(embedding("a"), null));
	}
}
