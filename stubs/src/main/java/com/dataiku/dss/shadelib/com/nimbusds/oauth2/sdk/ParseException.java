// Stand-in for the host's relocated Nimbus ParseException: a token answer that can't be read.
package com.dataiku.dss.shadelib.com.nimbusds.oauth2.sdk;

public class ParseException extends Exception {
	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
