// Stand-in for the host's streamed chat-completions chunk.
package com.dataiku.dip.llm.online.openai.api.chatcompletions;

import com.dataiku.dip.llm.online.LLMClient.FinishReason;
import java.util.ArrayList;
import java.util.List;

public class OpenAIChatChunkResponse {
	public List<Choice> choices = new ArrayList<>();
	public OpenAIChatResponse.Usage usage;

	public static class Choice {
		public OpenAIChatResponse.Message delta = new OpenAIChatResponse.Message();
		public FinishReason finishReason;
	}
}
