// Stand-in for the host's reader of chat-completions answers.
package com.dataiku.dip.llm.online.openai.api.chatcompletions;

import com.dataiku.dip.llm.online.LLMClient;

public class OpenAIChatResponseAdapter {
	public static String getRefusal(OpenAIChatResponse r) {
		return r.choices.isEmpty() ? null : r.choices.get(0).message.refusal;
	}

	public static LLMClient.SimpleCompletionResponse adapt(OpenAIChatResponse r) {
		LLMClient.SimpleCompletionResponse s = new LLMClient.SimpleCompletionResponse();
		s.text = r.choices.get(0).message.content;
		s.finishReason = r.choices.get(0).finishReason;
		if (r.usage != null) {
			s.promptTokens = r.usage.promptTokens;
			s.completionTokens = r.usage.completionTokens;
		}
		return s;
	}
}
