// Stand-in for the host's core completion settings.
package com.dataiku.dip.llm.online.marshall;

import com.google.gson.*;
import java.util.List;

public class CoreCompletionSettings {
	public Integer maxTokens;
	public Double temperature;
	public Double topP;
	public Integer topK;
	public Double frequencyPenalty;
	public Double presencePenalty;
	public Boolean logProbs;
	public Integer topLogProbs;
	public JsonObject logitBias;
	public List<String> stopSequences;
	public JsonElement toolChoice;
	public JsonArray tools;
	public JsonObject responseFormat;
}
