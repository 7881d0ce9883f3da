// Stand-in for the host's check of settings against what the chat API takes.
package com.dataiku.dip.llm.online.openai;

import com.dataiku.dip.llm.online.marshall.CoreCompletionSettings;

public class OpenAIChatCompletionSettingsValidator {
	public void validate(OpenAIMode mode, CoreCompletionSettings s) {
		if (s.topK != null || outside(s.temperature, 2) || outside(s.topP, 1) || s.topLogProbs != null && !Boolean.TRUE.equals(s.logProbs)) {
			throw new IllegalArgumentException(mode + " takes no topK, temperature in 0-2, topP in 0-1, and topLogProbs only with logProbs");
		}
	}

	private static boolean outside(Double value, double max) {
		return value != null && (value < 0 || value > max);
	}
}
