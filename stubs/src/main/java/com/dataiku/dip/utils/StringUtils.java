// Stand-in for the host's string helpers.
package com.dataiku.dip.utils;

public class StringUtils {
	public static String nullIfBlank(String s) {
		return s == null || s.isBlank() ? null : s;
	}
}
