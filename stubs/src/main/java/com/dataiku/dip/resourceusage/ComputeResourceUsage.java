// Stand-in for the host's record of resources used.
package com.dataiku.dip.resourceusage;

public class ComputeResourceUsage {
	public enum LLMUsageType {
		COMPLETION, EMBEDDING
	}

	public LLMUsageType type;
	public String llmConnection;
	public String llmType;
	public String llmId;
	public LLMUsageData llmUsage;

	public void setupLLMUsage(LLMUsageType type, String connection, String llmType, String llmId) {
		this.type = type;
		this.llmConnection = connection;
		this.llmType = llmType;
		this.llmId = llmId;
		this.llmUsage = new LLMUsageData();
	}

	public static class InternalLLMUsageData {
		public long totalComputationTimeMS;
		public long totalPromptTokens;
		public long totalCompletionTokens;
		public double estimatedCostUSD;

		public void incrementTotalComputationTimeMS(long ms) {
			totalComputationTimeMS += ms;
		}

		public void incrementTotalPromptTokens(Integer n) {
			totalPromptTokens += n == null ? 0 : n;
		}

		public void incrementTotalCompletionTokens(Integer n) {
			totalCompletionTokens += n == null ? 0 : n;
		}

		public void incrementEstimatedCostUSD(double usd) {
			estimatedCostUSD += usd;
		}
	}

	public static class LLMUsageData extends InternalLLMUsageData {
		public void setFromInternal(InternalLLMUsageData o) {
			totalComputationTimeMS = o.totalComputationTimeMS;
			totalPromptTokens = o.totalPromptTokens;
			totalCompletionTokens = o.totalCompletionTokens;
			estimatedCostUSD = o.estimatedCostUSD;
		}
	}
}
