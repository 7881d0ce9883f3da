/*
 * Connects the platform's custom LLM interface to an OpenAI-style chat and embedding endpoint that
 * sits behind a gateway, which expects a subscription-key header and a bearer token on every
 * request. init must run first: it reads the connection and plugin settings, resolves
 * authentication either by running a client-credentials grant or by taking a per-user token from
 * the config, and builds a rate-limiting JSON client whose newPost stamps those headers onto every
 * request. completeBatch and embedBatch send queries one at a time, price each result and add it
 * to usageData, which getTotalCRU reports. streamComplete decodes server-sent events, forwards
 * chunks to the consumer, and ends with either a footer or a refusal exception.
 */
package com.ellenex.llm;

import com.dataiku.common.rpc.ExternalJSONAPIClient;
import com.dataiku.dip.ApplicationConfigurator;
import com.dataiku.dip.ProxySettings;
import com.dataiku.dip.connections.AbstractLLMConnection;
import com.dataiku.dip.custom.PluginSettingsResolver;
import com.dataiku.dip.exceptions.DKUSecurityException;
import com.dataiku.dip.llm.LLMStructuredRef;
import com.dataiku.dip.llm.custom.ElleNexClient;
import com.dataiku.dip.llm.custom.RateLimitingJSONAPIClient;
import com.dataiku.dip.llm.online.LLMClient;
import com.dataiku.dip.llm.online.marshall.CoreCompletionSettings;
import com.dataiku.dip.llm.online.openai.OpenAIChatCompletionSettingsValidator;
import com.dataiku.dip.llm.online.openai.OpenAIMode;
import com.dataiku.dip.llm.online.openai.OpenAIPricing;
import com.dataiku.dip.llm.online.openai.api.chatcompletions.OpenAIChatChunkResponse;
import com.dataiku.dip.llm.online.openai.api.chatcompletions.OpenAIChatChunkResponseAdapter;
import com.dataiku.dip.llm.online.openai.api.chatcompletions.OpenAIChatQuery;
import com.dataiku.dip.llm.online.openai.api.chatcompletions.OpenAIChatQueryAdapter;
import com.dataiku.dip.llm.online.openai.api.chatcompletions.OpenAIChatResponse;
import com.dataiku.dip.llm.online.openai.api.chatcompletions.OpenAIChatResponseAdapter;
import com.dataiku.dip.recipes.nlp.common.LLMCompletionSettings;
import com.dataiku.dip.resourceusage.ComputeResourceUsage;
import com.dataiku.dip.security.model.OAuth2Client;
import com.dataiku.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.dataiku.dip.utils.DKULogger;
import com.dataiku.dip.utils.JF;
import com.dataiku.dip.utils.JSON;
import com.dataiku.dip.utils.StringUtils;
import com.dataiku.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.dataiku.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class azureOpenAIAPIMElleNexPlugin extends ElleNexClient {

	private String endpointUrl;
	private String model;
	/**
	 * True only when maxTokensApiMode parses to MODERN; it is passed to both query adapters to
	 * choose how the output-token limit is written into the request.
	 */
	private boolean shouldUseMaxCompletionTokens;
	/**
	 * Only "OAUTH2_CLIENT_CREDENTIALS" and "OAUTH2_PER_USER" set a token and a key; any other
	 * value leaves OAuthAccessToken null and subscription_key empty.
	 */
	private String auth_type;

	private PluginSettingsResolver.ResolvedSettings rs;
	private ExternalJSONAPIClient client;
	/**
	 * Running totals for every call made through this instance. Nothing here resets them, so
	 * getTotalCRU reports cumulative usage.
	 */
	private ComputeResourceUsage.InternalLLMUsageData usageData = new ComputeResourceUsage.LLMUsageData();
	/**
	 * Timeout and retry values are filled in by init; queryTimeoutMS is also passed on each post.
	 */
	private AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = new AbstractLLMConnection.HTTPBasedLLMNetworkSettings();

	private int maxParallelism = 1;	

	private String subscriptionKeyHeaderName;
	private boolean sendCorrelationId;
	private boolean sendClientId;

	private String correlationIdHeaderName;
	private OAuth2Client oauth2client;
	/**
	 * Set in init; newPost renews a client-credentials token.
	 */
	private String OAuthAccessToken;
	private OpenAIChatCompletionSettingsValidator chatCompletionValidator;

	private String tokenEndpoint;
	private String scope;
	private String clientId;
	private String clientSecret;
	private String subscription_key;

	private enum MaxTokensAPIMode {
		MODERN,
		LEGACY
	}

	/**
	 * Null or blank input maps to LEGACY. Any other text goes to valueOf, which is case-sensitive,
	 * so a value other than exactly "MODERN" or "LEGACY" throws IllegalArgumentException and fails
	 * init.
	 */
	private MaxTokensAPIMode parseMaxTokensApiMode(JsonElement value) {
		if (value == null) {
			return MaxTokensAPIMode.LEGACY;
		}
		String stringValue = value.getAsString();
		if (StringUtils.nullIfBlank(stringValue) == null) {
			return MaxTokensAPIMode.LEGACY;
		}
		return MaxTokensAPIMode.valueOf(stringValue);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void init(PluginSettingsResolver.ResolvedSettings settings) {
		this.rs = settings;
		// Every key read with a chained call must be present: a missing key makes get return null,
		// and the next call throws.
		this.endpointUrl = rs.config.get("endpoint_url").getAsString();
		this.model = rs.config.get("model").getAsString();
		this.shouldUseMaxCompletionTokens = (parseMaxTokensApiMode(rs.config.get("maxTokensApiMode")) == MaxTokensAPIMode.MODERN);
		this.maxParallelism = rs.config.get("maxParallelism").getAsNumber().intValue();

		//		Networking
		this.networkSettings.queryTimeoutMS = rs.config.get("networkTimeout").getAsNumber().intValue();
		this.networkSettings.maxRetries = rs.config.get("maxRetries").getAsNumber().intValue();
		// The first retry waits this long; retryDelayScale multiplies the wait for later retries.
		this.networkSettings.initialRetryDelayMS = rs.config.get("firstRetryDelay").getAsNumber().longValue();
		this.networkSettings.retryDelayScalingFactor = rs.config.get("retryDelayScale").getAsNumber().doubleValue();
		JsonElement useGlobalProxyConfig = rs.config.get("useGlobalProxy");
		// An absent or JSON-null setting counts as true, so the global proxy is used unless it is
		// explicitly set to false.
		boolean useGlobalProxy = useGlobalProxyConfig == null || useGlobalProxyConfig.isJsonNull() || useGlobalProxyConfig.getAsBoolean();

		//		oAuth2
		JsonElement useGlobalProxyForOAuthConfig = rs.config.get("useGlobalProxyForOAuth");
		boolean useGlobalProxyForOAuth = useGlobalProxyForOAuthConfig == null || useGlobalProxyForOAuthConfig.isJsonNull() || useGlobalProxyForOAuthConfig.getAsBoolean();
		
		// headers 
		this.subscriptionKeyHeaderName = rs.pluginConfig.get("subscription_header_name").getAsString();
		this.sendCorrelationId = rs.pluginConfig.get("send_correlation_id").getAsBoolean();
		this.correlationIdHeaderName = rs.pluginConfig.get("correlation_id_header_name").getAsString();
		this.sendClientId = rs.pluginConfig.get("send_client_id").getAsBoolean();

		// Removes every run of characters that is neither a word character nor a hyphen, so that
		// the names are valid as header names. For example, "my key!" becomes "mykey".
		this.subscriptionKeyHeaderName = this.subscriptionKeyHeaderName
			.replaceAll("[^\\w-]+","");

		this.correlationIdHeaderName = this.correlationIdHeaderName
			.replaceAll("[^\\w-]+","");

		// auth params
		this.auth_type = rs.config.get("auth_type").getAsString();
		logger.info("Using auth_type: " + this.auth_type);
		String tmp_subscription_key = "";
		// The auth branch decides where the bearer token and subscription key come from. The
		// client-credentials branch also keeps clientId, which the Client-ID header uses.
		if (this.auth_type.equals("OAUTH2_CLIENT_CREDENTIALS")) {
			tmp_subscription_key = rs.config.get("entra_id_oauth_client_credentials").getAsJsonObject().get("subscription_key").getAsString();
			this.tokenEndpoint = rs.config.get("entra_id_oauth_client_credentials").getAsJsonObject().get("token_endpoint").getAsString();
			this.scope = rs.config.get("entra_id_oauth_client_credentials").getAsJsonObject().get("scope").getAsString();
			this.clientId = rs.config.get("entra_id_oauth_client_credentials").getAsJsonObject().get("client_id").getAsString();
			this.clientSecret = rs.config.get("entra_id_oauth_client_credentials").getAsJsonObject().get("client_secret").getAsString();

			try {
				// The token endpoint is given as both the authorization and the token endpoint.
				// The access-token cache renews the token near expiry.
				this.oauth2client = new OAuth2Client.Builder()
					.authorizationEndpoint(this.tokenEndpoint)
					.tokenEndpoint(this.tokenEndpoint)
					.clientId(this.clientId)
					.clientSecret(this.clientSecret)
					.scope(this.scope)
					.useGlobalProxy(useGlobalProxyForOAuth)
					.useAccessTokenCache(true)
					.build();
			} catch (DKUSecurityException e) {
				throw new RuntimeException("Failed to build OAuth2Client for Client Credentials", e);
			}
			try {
				// The first token is acquired here. Any failure is rethrown unchecked, so init
				// fails rather than leaving a client without a token.
				OAuth2Client.AccessTokenResult accessTokenResponse = this.oauth2client.acquireAccessTokenResultWithClientCredentialsGrant(true);
				this.OAuthAccessToken = accessTokenResponse.getAccessToken();
				// getTimeLeft is treated as milliseconds: 3599000 is logged as 3599 seconds.
				Long secondsToExpiry = accessTokenResponse.getTimeLeft() / 1000L;
				logger.debug("OAuth2 access token acquired. Expires in: " + secondsToExpiry + " seconds");
			} catch (URISyntaxException | IOException | DKUSecurityException | ParseException  e) {
				throw new RuntimeException("Failed to get OAuth2 access token with Client Credentials grant", e);
			}
		} else if (this.auth_type.equals("OAUTH2_PER_USER")) {
			// In per-user mode no OAuth2Client is built and the token string is taken directly
			// from the config, so clientId stays null.
			tmp_subscription_key = rs.config.get("entra_id_oauthperuser").getAsJsonObject().get("subscription_key").getAsString();
			this.OAuthAccessToken = rs.config.get("entra_id_oauthperuser").getAsJsonObject().get("entraid_oauth").getAsString();
		}
		this.subscription_key = tmp_subscription_key;
		this.chatCompletionValidator = new OpenAIChatCompletionSettingsValidator();
		// The base URL is endpointUrl. Proxy settings come from the application config when
		// useGlobalProxy is true, and otherwise from a default ProxySettings.
		this.client = new RateLimitingJSONAPIClient(endpointUrl, null, true, useGlobalProxy ? ApplicationConfigurator.getProxySettings() : new ProxySettings()) {

			@Override
			protected HttpPost newPost(String path) throws IOException, ExecutionException {
				HttpPost post = new HttpPost(path);
				setAdditionalHeadersInRequest(post);
				post.addHeader("Content-Type", "application/json");
				post.addHeader(subscriptionKeyHeaderName, subscription_key);
				if (sendCorrelationId) {
					// A new random ID is made per request, so each retry or batch item can be
					// traced on its own.
					String correlation_id = "dataiku-" + UUID.randomUUID().toString();
					post.addHeader(correlationIdHeaderName, correlation_id);
					logger.debug("correlation id: " + correlation_id);
				}
				if (sendClientId) {
					post.addHeader("Client-ID", clientId);
				}
				if (oauth2client != null) {
					try {
						OAuthAccessToken = oauth2client.acquireAccessTokenResultWithClientCredentialsGrant(false).getAccessToken();
					} catch (URISyntaxException | DKUSecurityException | ParseException e) {
						throw new IOException(e);
					}
				}
				post.addHeader("Authorization", "Bearer " + OAuthAccessToken);
				return post;
			}
		};
	}

	@Override
	public int getMaxParallelism() {
		return maxParallelism;
	}
	@Override
	public RateLimitingRetrySettings getRetrySettings() {
		return this.networkSettings.toRateLimitingRetrySettings();
	}

	@Override
	public List<LLMClient.SimpleCompletionResponse> completeBatch(List<LLMClient.CompletionQuery> completionQueries) throws IOException {
			
		List<LLMClient.SimpleCompletionResponse> ret = new ArrayList<>();
		for (LLMClient.CompletionQuery query : completionQueries) {
			// The elapsed time covers the whole round trip, including client-side retries, and is
			// added to usageData.
			long before = System.currentTimeMillis();
			// Queries run one after another. An exception stops the whole batch and returns
			// nothing, although usage for earlier queries has already been recorded.
			LLMClient.SimpleCompletionResponse scr = chatComplete(this.model, query.messages, query.settings);
				

			// Cost comes from Azure OpenAI per-1K pricing looked up by the configured model name;
			// see getEstimatedCompletionCost.
			scr.estimatedCost = getEstimatedCompletionCost(scr.promptTokens, scr.completionTokens);

			this.usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - before);
			this.usageData.incrementTotalPromptTokens(scr.promptTokens);
			this.usageData.incrementTotalCompletionTokens(scr.completionTokens);
			this.usageData.incrementEstimatedCostUSD(scr.estimatedCost);
			ret.add(scr);
		}
		return ret;
	}
	@Override
	public List<LLMClient.SimpleEmbeddingResponse> embedBatch(List<LLMClient.EmbeddingQuery> queries, LLMClient.EmbeddingSettings settings) throws IOException {
		
		List<LLMClient.SimpleEmbeddingResponse> ret = new ArrayList<>();
		for (LLMClient.EmbeddingQuery query : queries) {
			long before = System.currentTimeMillis();
			LLMClient.SimpleEmbeddingResponse ser = embed(this.model, query.text);
			
			// Only prompt tokens are priced. For example, a price of 0.1 per 1K tokens and 500
			// tokens gives 0.1 × 500 / 1000 = 0.05.
			ser.estimatedCost = OpenAIPricing.getOpenAIEmbeddingCostPer1KTokens(this.model)*ser.promptTokens / 1000.0;
			
			this.usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - before);
			this.usageData.incrementTotalPromptTokens(ser.promptTokens);
			this.usageData.incrementEstimatedCostUSD(ser.estimatedCost);
			ret.add(ser);
		}
		
		return ret;
	}

	@Override
	public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
		// A fresh object is built on each call and filled from the cumulative usageData.
		ComputeResourceUsage cru = new ComputeResourceUsage();
		cru.setupLLMUsage(usageType, llmRef.connection, llmRef.type.toString(), llmRef.id);
		cru.llmUsage.setFromInternal(this.usageData);
		return cru;
	}

	private LLMClient.SimpleCompletionResponse chatComplete(String model, List<LLMClient.ChatMessage> messages, LLMCompletionSettings cs) throws IOException {
		CoreCompletionSettings ccs = getCoreCompletionSettings(cs);
		// Settings are validated for Azure OpenAI mode before the request body is built, so
		// settings that fail validation are stopped before any network call.
		this.chatCompletionValidator.validate(OpenAIMode.AZURE_OPENAI, ccs);
		OpenAIChatQuery query = OpenAIChatQueryAdapter.adapt(OpenAIMode.AZURE_OPENAI, model, messages, ccs, this.shouldUseMaxCompletionTokens);
		logger.info("posting chat completion to: " + this.endpointUrl);
		// The full endpointUrl is posted to, the same as the client's base URL, so the configured
		// URL must point directly at the chat-completions route.
		JsonElement jsonResponse = client.postObjectToJSON(this.endpointUrl, this.networkSettings.queryTimeoutMS, JsonElement.class, query);
		logger.info("Json Response: " + jsonResponse);

		OpenAIChatResponse response = JSON.parse(jsonResponse, OpenAIChatResponse.class);
		// A refusal is turned into a RefusalException that carries the token counts and cost, so
		// refused calls can still be billed. Only non-refused responses are adapted and returned.
		String refusal = OpenAIChatResponseAdapter.getRefusal(response);
		if (refusal != null) {
			LLMClient.RefusalException refusalException = new LLMClient.RefusalException(refusal);
			if (response.usage != null) {
				refusalException.completionTokens = response.usage.completionTokens;
				refusalException.promptTokens = response.usage.promptTokens;
				refusalException.totalTokens = response.usage.totalTokens;
				refusalException.estimatedCost = getEstimatedCompletionCost(refusalException.promptTokens, refusalException.completionTokens);
			}			
			throw refusalException;
		}
		return OpenAIChatResponseAdapter.adapt(response);
	}

	private LLMClient.SimpleEmbeddingResponse embed(String model, String text) throws IOException {
		// The embedding request body holds only the input text and the model name.
		JF.ObjectBuilder ob = JF.obj()
				.with("input", text)
				.with("model", model);
		logger.info("posting embedding to: " + this.endpointUrl);
		OpenAIEmbeddingResponse rcr = client.postObjectToJSON(this.endpointUrl, this.networkSettings.queryTimeoutMS, OpenAIEmbeddingResponse.class, ob.get());

		// One text is sent, so exactly one vector is expected. A response with zero or several
		// vectors is rejected.
		if (rcr.data.size() != 1) {
			throw new IOException("LLM did not respond with valid embeddings");
		}
		LLMClient.SimpleEmbeddingResponse ret = new LLMClient.SimpleEmbeddingResponse();
		ret.embedding = rcr.data.get(0).embedding;
		// The gateway's total_tokens is reported as prompt tokens, which is all that embedBatch
		// prices.
		ret.promptTokens = rcr.usage.total_tokens;
		return ret;
	}

	@Override
	public boolean supportsStream() {
		return true;
	}

	@Override
	public void streamComplete(LLMClient.CompletionQuery query, LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
		streamChatComplete(consumer, this.model, query.messages, query.settings);
	}


	/**
	 * The usage, finish reason and refusal text are gathered across all events, because they can
	 * arrive in separate chunks, and are only used after the stream ends.
	 */
	private void streamChatComplete(LLMClient.StreamedCompletionResponseConsumer consumer, String model, List<LLMClient.ChatMessage> messages, LLMCompletionSettings cs) throws Exception {
		CoreCompletionSettings ccs = getCoreCompletionSettings(cs);
		this.chatCompletionValidator.validate(OpenAIMode.AZURE_OPENAI, ccs);
		OpenAIChatQuery query = OpenAIChatQueryAdapter.adaptForStreaming(OpenAIMode.AZURE_OPENAI, model, messages, ccs, this.shouldUseMaxCompletionTokens);
		logger.info("posting stream chat complete to: " + this.endpointUrl);
		ExternalJSONAPIClient.EntityAndRequest ear = client.postJSONToStreamAndRequest(this.endpointUrl, this.networkSettings.queryTimeoutMS, query);
		SSEDecoder decoder = new SSEDecoder(ear.entity.getContent());
		consumer.onStreamStarted();
		OpenAIChatResponse.Usage usage = null;
		LLMClient.FinishReason finishReason = null;
		StringBuilder refusalBuilder = null;
		try {
			while (true) {
				SSEDecoder.HTTPSSEEvent event = decoder.next();
				if (logger.isTraceEnabled()) {
					logger.trace("Received raw event from LLM: " + JSON.json(event));
				}
				// The loop ends when the decoder has no more events, an event carries no data, or the
				// literal "[DONE]" marker arrives.
				if (event == null || event.data == null) {
					logger.info("End of LLM stream");
					break;
				}
				if (event.data.equals("[DONE]")) {
					logger.info("Received explicit end marker from LLM stream");
					break;
				}
				OpenAIChatChunkResponse response = JSON.parse(event.data, OpenAIChatChunkResponse.class);
				// Usage is captured before the empty-choices check, because it may arrive in a chunk
				// that has no choices.
				if (response.usage != null) {
					usage = response.usage;
				}
				// A chunk without choices carries no content or finish reason and is skipped.
				if (response.choices.isEmpty()) {
					continue;
				}
				LLMClient.FinishReason reason = OpenAIChatChunkResponseAdapter.extractFinishReason(response);
				if (reason != null) {
					finishReason = reason;
				}
				String refusalChunk = OpenAIChatChunkResponseAdapter.getRefusal(response);
				if (refusalChunk != null) {
					if (refusalBuilder == null) {
						refusalBuilder = new StringBuilder();
					}
					refusalBuilder.append(refusalChunk);
				}
				// Once any refusal text has arrived, no further chunks are forwarded. Chunks sent
				// before the refusal stay with the consumer.
				if (refusalBuilder == null) {
					LLMClient.StreamedCompletionResponseChunk chunk = OpenAIChatChunkResponseAdapter.adapt(response);
					if (!chunk.isEmpty()) {
						consumer.onStreamChunk(chunk);
					}
				}
			}
		} finally {
			ear.request.releaseConnection();
		}
		// A refusal is thrown instead of completing the stream, so onStreamComplete is not called
		// in that case.
		if (refusalBuilder != null) {
			LLMClient.RefusalException refusalException = new LLMClient.RefusalException(refusalBuilder.toString());
			if (usage != null) {
				refusalException.completionTokens = usage.completionTokens;
				refusalException.promptTokens = usage.promptTokens;
				refusalException.totalTokens = usage.totalTokens;
				refusalException.estimatedCost = getEstimatedCompletionCost(refusalException.promptTokens, refusalException.completionTokens);
			}			
			throw refusalException;
		}

		// Without usage data the footer keeps its default token counts and cost, and the finish
		// reason is set only if some chunk supplied one.
		LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
		if (usage != null) {
			footer.completionTokens = usage.completionTokens;
			footer.promptTokens = usage.promptTokens;
			footer.totalTokens = usage.totalTokens;
			footer.estimatedCost = getEstimatedCompletionCost(footer.promptTokens, footer.completionTokens);
		}
		if (finishReason != null) {
			footer.finishReason = finishReason;
		}
		consumer.onStreamComplete(footer);
	}

	/**
	 * Each side is added only when both its price and its token count are non-null; otherwise it
	 * adds nothing. For example, a prompt price of 0.5 with 1200 tokens gives 0.6, and a
	 * completion price of 1.5 with 400 tokens gives 0.6, for a total of 1.2.
	 */
	private double getEstimatedCompletionCost(Integer promptTokens, Integer completionTokens) {
		Double promptCost = OpenAIPricing.getAzureOpenAIPromptCostPer1KTokens(this.model);
		Double completionCost = OpenAIPricing.getAzureOpenAICompletionCostPer1KTokens(this.model);
		
		double totalCost = 0.0;
		if (promptCost != null && promptTokens != null) {
			totalCost += promptCost * promptTokens / 1000.0;
		}
		if (completionCost != null && completionTokens != null) {
			totalCost += completionCost * completionTokens / 1000.0;
		}
		return totalCost;
	}

	/**
	 * Copies the recipe-level settings field by field into the core form that the validator and
	 * adapters take. responseFormat is converted only when it is set.
	 */
	private CoreCompletionSettings getCoreCompletionSettings(LLMCompletionSettings cs) {
		CoreCompletionSettings ccs = new CoreCompletionSettings();
		ccs.maxTokens = cs.maxOutputTokens;
		ccs.temperature = cs.temperature;
		ccs.topP = cs.topP;
		ccs.topK = cs.topK;
		ccs.frequencyPenalty = cs.frequencyPenalty;
		ccs.presencePenalty = cs.presencePenalty;
		ccs.logProbs = cs.logProbs;
		ccs.topLogProbs = cs.topLogProbs;
		ccs.logitBias = cs.logitBias;
		ccs.stopSequences = cs.stopSequences;
		ccs.toolChoice = cs.toolChoice;
		ccs.tools = cs.tools;
		if (cs.responseFormat != null) {
			ccs.responseFormat = cs.responseFormat.toFullResponseFormat();
		}
		return ccs;
	}

	/**
	 * Mapped from the embedding JSON. data starts as an empty list, so a response without data
	 * fails the size check in embed.
	 */
	private static class OpenAIEmbeddingResponse {
		List<OpenAIEmbeddingResult> data = new ArrayList<>();

		RawUsageResponse usage;
	}

	private static class OpenAIEmbeddingResult {
		double[] embedding;
	}

	/**
	 * The field names match the snake_case JSON keys. Only total_tokens is read.
	 */
	private static class RawUsageResponse {
		int total_tokens;
		int prompt_tokens;
		int completion_tokens;
	}

	/**
	 * One static logger is shared by all instances, including the anonymous client built in init.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.llm.customplugin");
}
