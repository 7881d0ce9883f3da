// Stand-in for the host platform: reads a settings file, creates the plug-in, runs one job and prints what came back.
package stubs;

import com.dataiku.dip.custom.PluginSettingsResolver.ResolvedSettings;
import com.dataiku.dip.llm.LLMStructuredRef;
import com.dataiku.dip.llm.online.LLMClient.*;
import com.dataiku.dip.resourceusage.ComputeResourceUsage.LLMUsageType;
import com.dataiku.dip.utils.*;
import com.ellenex.llm.azureOpenAIAPIMElleNexPlugin;
import com.google.gson.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/**
 * Takes the settings file path in args[0], the job name ("complete", "stream" or "embed") in
 * args[1] and the texts after that; each text becomes one user-message completion query and one
 * embedding query, a refusal is printed instead of ending the run, and usage totals print last.
 */
public class Host {
	public static void main(String[] args) throws Exception {
		JsonObject file = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
		azureOpenAIAPIMElleNexPlugin plugin = new azureOpenAIAPIMElleNexPlugin();
		plugin.init(new Gson().fromJson(file, ResolvedSettings.class));
		System.out.println("maxParallelism: " + plugin.getMaxParallelism() + ", retrySettings: " + JSON.json(plugin.getRetrySettings()) + ", supportsStream: " + plugin.supportsStream());
		List<CompletionQuery> queries = new ArrayList<>();
		List<EmbeddingQuery> texts = new ArrayList<>();
		for (String text : Arrays.copyOfRange(args, 2, args.length)) {
			JsonObject q = JF.obj().with("messages", List.of(Map.of("role", "user", "content", text))).with("text", text).get();
			q.add("settings", file.has("completionSettings") ? file.get("completionSettings") : new JsonObject());
			queries.add(new Gson().fromJson(q, CompletionQuery.class));
			texts.add(new Gson().fromJson(q, EmbeddingQuery.class));
		}
		try {
			switch (args[1]) {
				case "complete" -> plugin.completeBatch(queries).forEach(r -> System.out.println(JSON.json(r)));
				case "stream" -> {
					for (CompletionQuery q : queries) {
						plugin.streamComplete(q, new StreamedCompletionResponseConsumer() {
							public void onStreamStarted() {}
							public void onStreamChunk(StreamedCompletionResponseChunk chunk) { System.out.print("[" + chunk.text + "]"); }
							public void onStreamComplete(StreamedCompletionResponseFooter footer) { System.out.println("\nfooter: " + JSON.json(footer)); }
						});
					}
				}
				case "embed" -> plugin.embedBatch(texts, new EmbeddingSettings()).forEach(r -> System.out.println(r.embedding.length + " values " + Arrays.toString(Arrays.copyOf(r.embedding, 3)) + "..., prompt_tokens: " + r.promptTokens + ", cost: " + r.estimatedCost));
				default -> throw new IllegalArgumentException("Unknown job " + args[1]);
			}
		} catch (RefusalException e) {
			System.out.println("\nrefused: " + e.getMessage() + ", prompt_tokens: " + e.promptTokens + ", completion_tokens: " + e.completionTokens + ", cost: " + e.estimatedCost);
		}
		LLMStructuredRef ref = new LLMStructuredRef();
		ref.type = "CUSTOM";
		System.out.println("total usage: " + JSON.json(plugin.getTotalCRU(args[1].equals("embed") ? LLMUsageType.EMBEDDING : LLMUsageType.COMPLETION, ref)));
	}
}
