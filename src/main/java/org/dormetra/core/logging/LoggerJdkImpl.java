/*
 * Adapts the Logger interface to java.util.logging, forwarding each call to one JDK logger fetched
 * by name at construction. Levels map as follows: error goes to SEVERE, warn to WARNING, info to
 * INFO and debug to FINE.
 */
package org.dormetra.core.logging;

import java.util.logging.Level;

/**
 * 基于 java.util.logging 的 Logger 实现
 */
public class LoggerJdkImpl implements Logger {

	private final java.util.logging.Logger logger;

	public LoggerJdkImpl(Class<?> clazz) {
		// Uses the class's fully qualified name, so the class and name constructors reach the same
		// JDK logger.
		this(clazz.getName());
	}

	public LoggerJdkImpl(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public void error(String message) {
		logger.log(Level.SEVERE, message);
	}

	public void error(String message, Throwable throwable) {
		logger.log(Level.SEVERE, message, throwable);
	}

	/**
	 * Checks FINE because that is the level debug messages are logged at.
	 */
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String message) {
		logger.log(Level.FINE, message);
	}

	public void debug(String message, Throwable throwable) {
		logger.log(Level.FINE, message, throwable);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public void warn(String message) {
		logger.log(Level.WARNING, message);
	}

	public void warn(String message, Throwable throwable) {
		logger.log(Level.WARNING, message, throwable);
	}

	public void info(String message) {
		logger.log(Level.INFO, message);
	}

	public void info(String message, Throwable throwable) {
		logger.log(Level.INFO, message, throwable);
	}
}
