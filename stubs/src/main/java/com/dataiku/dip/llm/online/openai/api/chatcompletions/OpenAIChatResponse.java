// Stand-in for the host's chat-completions answer.
package com.dataiku.dip.llm.online.openai.api.chatcompletions;

import com.dataiku.dip.llm.online.LLMClient.FinishReason;
import java.util.ArrayList;
import java.util.List;

public class OpenAIChatResponse {
	public List<Choice> choices = new ArrayList<>();
	public Usage usage;

	public static class Choice {
		public Message message = new Message();
		public FinishReason finishReason;
	}

	public static class Message {
		public String content;
		public String refusal;
	}

	public static class Usage {
		public Integer promptTokens;
		public Integer completionTokens;
		public Integer totalTokens;
	}
}
