// Stand-in for the host's chat-completions request body.
package com.dataiku.dip.llm.online.openai.api.chatcompletions;

import com.dataiku.dip.llm.online.LLMClient;
import com.google.gson.*;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class OpenAIChatQuery {
	public String model;
	public List<LLMClient.ChatMessage> messages;
	public Integer maxTokens;
	public Integer maxCompletionTokens;
	public Double temperature;
	public Double topP;
	public Double frequencyPenalty;
	public Double presencePenalty;
	@SerializedName(value = "logprobs", alternate = "log_probs")
	public Boolean logprobs;
	@SerializedName(value = "top_logprobs", alternate = "top_log_probs")
	public Integer topLogprobs;
	public JsonObject logitBias;
	@SerializedName(value = "stop", alternate = "stop_sequences")
	public List<String> stop;
	public JsonArray tools;
	public JsonElement toolChoice;
	public JsonObject responseFormat;
	public Boolean stream;
	public JsonObject streamOptions;
}
