// Stand-in for the host's logger, over java.util.logging.
package com.dataiku.dip.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DKULogger {
	private Logger logger;

	public static DKULogger getLogger(String name) {
		DKULogger l = new DKULogger();
		l.logger = Logger.getLogger(name);
		return l;
	}

	public void info(String m) {
		logger.info(m);
	}

	public void debug(String m) {
		logger.fine(m);
	}

	public void trace(String m) {
		logger.finest(m);
	}

	public boolean isTraceEnabled() {
		return logger.isLoggable(Level.FINEST);
	}
}
