// Stand-in for the host's relocated Apache HttpClient HttpPost.
package com.dataiku.dss.shadelib.org.apache.http.client.methods;

public class HttpPost extends org.apache.http.client.methods.HttpPost {
	public HttpPost(String uri) {
		super(uri);
	}
}
