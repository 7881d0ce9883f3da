// Stand-in for the host's builder of chat-completions requests.
package com.dataiku.dip.llm.online.openai.api.chatcompletions;

import com.dataiku.dip.llm.online.LLMClient;
import com.dataiku.dip.llm.online.marshall.CoreCompletionSettings;
import com.dataiku.dip.llm.online.openai.OpenAIMode;
import com.dataiku.dip.utils.JF;
import com.dataiku.dip.utils.JSON;
import java.util.List;

public class OpenAIChatQueryAdapter {
	public static OpenAIChatQuery adapt(OpenAIMode mode, String model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings s, boolean useMaxCompletionTokens) {
		// The settings' keys are the body's, or its fields' alternate names; topK has none and is left out.
		OpenAIChatQuery q = JSON.parse(JSON.json(s), OpenAIChatQuery.class);
		q.model = model;
		q.messages = messages;
		if (useMaxCompletionTokens) {
			q.maxCompletionTokens = q.maxTokens;
			q.maxTokens = null;
		}
		return q;
	}

	public static OpenAIChatQuery adaptForStreaming(OpenAIMode mode, String model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings s, boolean useMaxCompletionTokens) {
		OpenAIChatQuery q = adapt(mode, model, messages, s, useMaxCompletionTokens);
		q.stream = true;
		q.streamOptions = JF.obj().with("include_usage", true).get();
		return q;
	}
}
