// Stand-in for the host's rate-limiting JSON client: here the JSON client itself.
package com.dataiku.dip.llm.custom;

import com.dataiku.common.rpc.ExternalJSONAPIClient;
import com.dataiku.dip.ProxySettings;

public class RateLimitingJSONAPIClient extends ExternalJSONAPIClient {
	public RateLimitingJSONAPIClient(String baseURL, Object unused, boolean unusedFlag, ProxySettings proxy) {
		super(baseURL, unused, unusedFlag, proxy);
	}
}
