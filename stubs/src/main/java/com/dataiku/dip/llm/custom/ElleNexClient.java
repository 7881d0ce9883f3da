// Stand-in for the host's base class of custom LLM plug-ins.
package com.dataiku.dip.llm.custom;

import com.dataiku.dip.custom.PluginSettingsResolver;
import com.dataiku.dip.llm.LLMStructuredRef;
import com.dataiku.dip.llm.online.LLMClient.*;
import com.dataiku.dip.resourceusage.ComputeResourceUsage;
import java.io.IOException;
import java.util.List;

public abstract class ElleNexClient {
	public static class RateLimitingRetrySettings {
		public int maxRetries;
		public long initialDelayMS;
		public double delayScalingFactor;
	}

	public abstract void init(PluginSettingsResolver.ResolvedSettings settings);
	public abstract int getMaxParallelism();
	public abstract RateLimitingRetrySettings getRetrySettings();
	public abstract List<SimpleCompletionResponse> completeBatch(List<CompletionQuery> queries) throws IOException;
	public abstract List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws IOException;
	public abstract ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef);
	public abstract boolean supportsStream();
	public abstract void streamComplete(CompletionQuery query, StreamedCompletionResponseConsumer consumer) throws Exception;
}
