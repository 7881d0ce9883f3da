// Stand-in for the host's security exception.
package com.dataiku.dip.exceptions;

public class DKUSecurityException extends Exception {
	public DKUSecurityException(String message) {
		super(message);
	}
}
