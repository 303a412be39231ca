/*
 * Adapts the project's Logger interface to log4j 1.2. One log4j logger is looked up at
 * construction, by class or by name, and each method forwards to the log4j call of the same level,
 * passing any throwable along so its stack trace is logged. The isDebugEnabled and isInfoEnabled
 * checks let callers skip building messages that would be dropped.
 */
package org.dormetra.core.logging;

/**
 * 基于 log4j 1.2 的 Logger 实现
 */
public class Logger4jImpl implements Logger {

	private final org.apache.log4j.Logger logger;

	public Logger4jImpl(Class<?> clazz) {
		logger = org.apache.log4j.Logger.getLogger(clazz);
	}

	public Logger4jImpl(String name) {
		logger = org.apache.log4j.Logger.getLogger(name);
	}

	public void error(String message) {
		logger.error(message);
	}

	public void error(String message, Throwable throwable) {
		logger.error(message, throwable);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void debug(String message, Throwable throwable) {
		logger.debug(message, throwable);
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void warn(String message, Throwable throwable) {
		logger.warn(message, throwable);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void info(String message, Throwable throwable) {
		logger.info(message, throwable);
	}
}
