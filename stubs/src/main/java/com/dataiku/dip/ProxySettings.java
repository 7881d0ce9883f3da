// Stand-in for the host's proxy settings: no host means a direct connection.
package com.dataiku.dip;

public class ProxySettings {
	public String host;
	public int port;
}
