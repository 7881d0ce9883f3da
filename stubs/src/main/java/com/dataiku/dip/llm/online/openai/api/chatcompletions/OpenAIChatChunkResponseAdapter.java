// Stand-in for the host's reader of streamed chat-completions chunks.
package com.dataiku.dip.llm.online.openai.api.chatcompletions;

import com.dataiku.dip.llm.online.LLMClient;

public class OpenAIChatChunkResponseAdapter {
	public static LLMClient.StreamedCompletionResponseChunk adapt(OpenAIChatChunkResponse r) {
		LLMClient.StreamedCompletionResponseChunk c = new LLMClient.StreamedCompletionResponseChunk();
		c.text = r.choices.get(0).delta.content;
		return c;
	}

	public static LLMClient.FinishReason extractFinishReason(OpenAIChatChunkResponse r) {
		return r.choices.get(0).finishReason;
	}

	public static String getRefusal(OpenAIChatChunkResponse r) {
		return r.choices.get(0).delta.refusal;
	}
}
