// Stand-in for the host's configuration: the global proxy is the JVM's http.proxyHost and http.proxyPort.
package com.dataiku.dip;

public class ApplicationConfigurator {
	public static ProxySettings getProxySettings() {
		ProxySettings p = new ProxySettings();
		p.host = System.getProperty("http.proxyHost");
		p.port = Integer.getInteger("http.proxyPort", 80);
		return p;
	}
}
