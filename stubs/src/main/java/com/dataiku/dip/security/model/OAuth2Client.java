// Stand-in for the host's OAuth2 client: the client-credentials grant, on Nimbus.
package com.dataiku.dip.security.model;

import com.dataiku.dip.ApplicationConfigurator;
import com.dataiku.dip.ProxySettings;
import com.dataiku.dip.exceptions.DKUSecurityException;
import com.dataiku.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.*;
import com.nimbusds.oauth2.sdk.auth.*;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import java.io.IOException;
import java.net.*;

public class OAuth2Client {
	private String tokenEndpoint, clientId, clientSecret, scope;
	private boolean useGlobalProxy, useCache;
	private AccessTokenResult cached;

	public static class Builder {
		private final OAuth2Client c = new OAuth2Client();

		public Builder authorizationEndpoint(String s) { return this; }
		public Builder tokenEndpoint(String s) { c.tokenEndpoint = s; return this; }
		public Builder clientId(String s) { c.clientId = s; return this; }
		public Builder clientSecret(String s) { c.clientSecret = s; return this; }
		public Builder scope(String s) { c.scope = s; return this; }
		public Builder useGlobalProxy(boolean b) { c.useGlobalProxy = b; return this; }
		public Builder useAccessTokenCache(boolean b) { c.useCache = b; return this; }

		public OAuth2Client build() throws DKUSecurityException {
			if (c.tokenEndpoint == null) {
				throw new DKUSecurityException("No token endpoint");
			}
			return c;
		}
	}

	public static class AccessTokenResult {
		private final String accessToken;
		private final long expiresAtMS;

		AccessTokenResult(AccessToken token) {
			accessToken = token.getValue();
			expiresAtMS = System.currentTimeMillis() + token.getLifetime() * 1000L;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public long getTimeLeft() {
			return expiresAtMS - System.currentTimeMillis();
		}
	}

	public AccessTokenResult acquireAccessTokenResultWithClientCredentialsGrant(boolean forceNew) throws URISyntaxException, IOException, DKUSecurityException, ParseException {
		if (useCache && !forceNew && cached != null && cached.getTimeLeft() > 60000L) {
			return cached;
		}
		HTTPRequest request = new TokenRequest(new URI(tokenEndpoint), new ClientSecretPost(new ClientID(clientId), new Secret(clientSecret)), new ClientCredentialsGrant(), Scope.parse(scope)).toHTTPRequest();
		ProxySettings proxy = ApplicationConfigurator.getProxySettings();
		if (useGlobalProxy && proxy.host != null) {
			request.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.host, proxy.port)));
		}
		TokenResponse response;
		try {
			response = TokenResponse.parse(request.send());
		} catch (com.nimbusds.oauth2.sdk.ParseException e) {
			throw new ParseException(e.getMessage(), e);
		}
		if (!response.indicatesSuccess()) {
			ErrorObject e = response.toErrorResponse().getErrorObject();
			throw new DKUSecurityException("Token refused: HTTP " + e.getHTTPStatusCode() + " " + e.getCode());
		}
		return cached = new AccessTokenResult(response.toSuccessResponse().getTokens().getAccessToken());
	}
}
