// Stand-in for the host's JSON API client, on Apache HttpClient.
package com.dataiku.common.rpc;

import com.dataiku.dip.ProxySettings;
import com.dataiku.dip.utils.JSON;
import com.dataiku.dss.shadelib.org.apache.http.client.methods.HttpPost;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutionException;
import org.apache.http.*;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.*;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ExternalJSONAPIClient {
	public static class EntityAndRequest {
		public HttpEntity entity;
		public HttpPost request;
	}

	private final String baseURL;
	private final ProxySettings proxy;

	// The second and third arguments are not used by this stand-in.
	public ExternalJSONAPIClient(String baseURL, Object unused, boolean unusedFlag, ProxySettings proxy) {
		this.baseURL = baseURL;
		this.proxy = proxy;
	}

	protected HttpPost newPost(String url) throws IOException, ExecutionException {
		HttpPost post = new HttpPost(url);
		setAdditionalHeadersInRequest(post);
		return post;
	}

	protected void setAdditionalHeadersInRequest(HttpPost post) {
	}

	public <T> T postObjectToJSON(String url, int timeoutMS, Class<T> clazz, Object body) throws IOException {
		return JSON.parse(EntityUtils.toString(postJSONToStreamAndRequest(url, timeoutMS, body).entity, "UTF-8"), clazz);
	}

	public EntityAndRequest postJSONToStreamAndRequest(String url, int timeoutMS, Object body) throws IOException {
		EntityAndRequest ear = new EntityAndRequest();
		try {
			ear.request = newPost(URI.create(url).isAbsolute() ? url : baseURL + url);
		} catch (ExecutionException e) {
			throw new IOException(e);
		}
		RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(timeoutMS).setSocketTimeout(timeoutMS);
		if (proxy.host != null) {
			config.setProxy(new HttpHost(proxy.host, proxy.port));
		}
		ear.request.setConfig(config.build());
		ear.request.setEntity(new StringEntity(JSON.json(body), ContentType.APPLICATION_JSON));
		HttpResponse response = HttpClients.createDefault().execute(ear.request);
		ear.entity = response.getEntity();
		int status = response.getStatusLine().getStatusCode();
		if (status / 100 != 2) {
			throw new IOException("HTTP " + status + ": " + EntityUtils.toString(ear.entity));
		}
		return ear;
	}
}
