// Stand-in for the host's LLM connection: its network settings.
package com.dataiku.dip.connections;

import com.dataiku.dip.llm.custom.ElleNexClient.RateLimitingRetrySettings;

public class AbstractLLMConnection {
	public static class HTTPBasedLLMNetworkSettings {
		public int queryTimeoutMS;
		public int maxRetries;
		public long initialRetryDelayMS;
		public double retryDelayScalingFactor;

		public RateLimitingRetrySettings toRateLimitingRetrySettings() {
			RateLimitingRetrySettings r = new RateLimitingRetrySettings();
			r.maxRetries = maxRetries;
			r.initialDelayMS = initialRetryDelayMS;
			r.delayScalingFactor = retryDelayScalingFactor;
			return r;
		}
	}
}
