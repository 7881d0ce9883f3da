// Stand-in for the host's LLM client types.
package com.dataiku.dip.llm.online;

import com.dataiku.dip.recipes.nlp.common.LLMCompletionSettings;
import com.google.gson.annotations.SerializedName;
import java.io.IOException;
import java.util.List;

public class LLMClient {
	/**
	 * Gson reads any other finish_reason, such as tool_calls or content_filter from the chat API,
	 * as null here.
	 */
	public enum FinishReason {
		@SerializedName("stop") STOP,
		@SerializedName("length") LENGTH
	}

	public static class ChatMessage {
		public String role;
		public String content;
	}

	public static class CompletionQuery {
		public List<ChatMessage> messages;
		public LLMCompletionSettings settings;
	}

	public static class EmbeddingQuery {
		public String text;
	}

	public static class EmbeddingSettings {
	}

	public static class SimpleCompletionResponse {
		public String text;
		public FinishReason finishReason;
		public Integer promptTokens;
		public Integer completionTokens;
		public double estimatedCost;
	}

	public static class SimpleEmbeddingResponse {
		public double[] embedding;
		public Integer promptTokens;
		public double estimatedCost;
	}

	public static class RefusalException extends IOException {
		public Integer promptTokens;
		public Integer completionTokens;
		public Integer totalTokens;
		public double estimatedCost;

		public RefusalException(String refusal) {
			super(refusal);
		}
	}

	public static class StreamedCompletionResponseChunk {
		public String text;

		public boolean isEmpty() {
			return text == null || text.isEmpty();
		}
	}

	public static class StreamedCompletionResponseFooter {
		public FinishReason finishReason;
		public Integer promptTokens;
		public Integer completionTokens;
		public Integer totalTokens;
		public double estimatedCost;
	}

	public interface StreamedCompletionResponseConsumer {
		void onStreamStarted();
		void onStreamChunk(StreamedCompletionResponseChunk chunk);
		void onStreamComplete(StreamedCompletionResponseFooter footer);
	}
}
