// Stand-in for the host's completion settings of a query.
package com.dataiku.dip.recipes.nlp.common;

import com.dataiku.dip.utils.JSON;
import com.google.gson.*;
import java.util.List;

public class LLMCompletionSettings {
	public Integer maxOutputTokens;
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
	public ResponseFormat responseFormat;

	public static class ResponseFormat {
		public String type;
		public JsonObject jsonSchema;

		public JsonObject toFullResponseFormat() {
			return JsonParser.parseString(JSON.json(this)).getAsJsonObject();
		}
	}
}
