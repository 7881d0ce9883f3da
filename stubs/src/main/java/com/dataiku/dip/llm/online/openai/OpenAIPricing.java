// Stand-in for the host's OpenAI price list: USD per 1K tokens.
package com.dataiku.dip.llm.online.openai;

import java.util.Map;

public class OpenAIPricing {
	private static final Map<String, double[]> CHAT = Map.of("gpt-4o-mini", new double[] {0.00015, 0.0006});
	private static final Map<String, Double> EMBEDDING = Map.of("text-embedding-3-small", 0.00002);

	public static Double getAzureOpenAIPromptCostPer1KTokens(String model) {
		return CHAT.containsKey(model) ? CHAT.get(model)[0] : null;
	}

	public static Double getAzureOpenAICompletionCostPer1KTokens(String model) {
		return CHAT.containsKey(model) ? CHAT.get(model)[1] : null;
	}

	public static double getOpenAIEmbeddingCostPer1KTokens(String model) {
		return EMBEDDING.getOrDefault(model, 0.0);
	}
}
