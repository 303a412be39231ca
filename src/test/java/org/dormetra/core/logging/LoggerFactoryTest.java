/*
 * Checks that LoggerFactory serves log4j-backed loggers by default, that a factory set with
 * setLogFactory is used as given, that a null factory makes getLogger fail, and that
 * forceJavaLogging switches to java.util.logging. Each backend test attaches a capturing appender
 * or handler to the backend logger for this class, logs every level through the factory's logger,
 * and compares the recorded level, message and throwable marker with an expected list. The null
 * factory left by the second test is still in place when the third runs, so forceJavaLogging has
 * to replace it.
 */
package org.dormetra.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * LoggerFactory's backend is global: the tests run in name order, log4j first, then a swapped
 * factory, then java.util.logging.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoggerFactoryTest {

	/**
	 * Logs each of the four levels once plain and once with a throwable, so expected lists
	 * alternate a plain entry and a "+t" entry.
	 */
	private static void logAll(Logger logger) {
		Exception e = new Exception("cause");
		logger.debug("d");
		logger.debug("d2", e);
		logger.info("i");
		logger.info("i2", e);
		logger.warn("w");
		logger.warn("w2", e);
		logger.error("e");
		logger.error("e2", e);
	}

	@Test
	public void log4jBackendByDefault() {
		final List<String> events = new ArrayList<String>();
		// log4j returns the same logger for the same name, so this appender sees what the
		// factory's wrapper logs; setting DEBUG keeps the outcome independent of outside
		// configuration.
		org.apache.log4j.Logger backend = org.apache.log4j.Logger.getLogger(LoggerFactoryTest.class);
		backend.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				events.add(event.getLevel() + ":" + event.getMessage() + (event.getThrowableInformation() != null ? "+t" : ""));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		backend.setLevel(Level.DEBUG);
		Logger logger = LoggerFactory.getLogger(LoggerFactoryTest.class);
		assertTrue(logger instanceof Logger4jImpl);
		assertTrue(logger.isDebugEnabled());
		logAll(logger);
		assertEquals("[DEBUG:d, DEBUG:d2+t, INFO:i, INFO:i2+t, WARN:w, WARN:w2+t, ERROR:e, ERROR:e2+t]", events.toString());

		// The enabled checks follow the backend level as it changes: WARN hides debug and info,
		// INFO brings info back.
		backend.setLevel(Level.WARN);
		assertFalse(logger.isDebugEnabled());
		assertFalse(logger.isInfoEnabled());
		backend.setLevel(Level.INFO);
		assertTrue(logger.isInfoEnabled());
	}

	@Test
	public void swappedFactoryServesAndNullFactoryFails() {
		final Logger custom = new LoggerJdkImpl("custom");
		LoggerFactory.setLogFactory(new AbstractLogFactory() {
			public Logger getLogger(Class<?> clazz) {
				return custom;
			}

			public Logger getLogger(String name) {
				return custom;
			}
		});
		assertSame(custom, LoggerFactory.getLogger(String.class));

		// With no factory, getLogger must throw a RuntimeException whose message names the
		// requested class and whose cause is a NullPointerException.
		LoggerFactory.setLogFactory(null);
		try {
			LoggerFactory.getLogger(String.class);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("java.lang.String"));
			assertTrue(e.getCause() instanceof NullPointerException);
		}
	}

	@Test
	public void usesJavaLoggingAfterForce() {
		LoggerFactory.forceJavaLogging();
		final List<String> records = new ArrayList<String>();
		java.util.logging.Logger backend = java.util.logging.Logger.getLogger(LoggerFactoryTest.class.getName());
		// Parent handlers are turned off so records reach only this handler; level ALL lets FINE
		// through, and debug, warn and error map to FINE, WARNING and SEVERE.
		backend.setUseParentHandlers(false);
		backend.addHandler(new Handler() {
			public void publish(LogRecord record) {
				records.add(record.getLevel() + ":" + record.getMessage() + (record.getThrown() != null ? "+t" : ""));
			}

			public void flush() {
			}

			public void close() {
			}
		});
		backend.setLevel(java.util.logging.Level.ALL);
		Logger logger = LoggerFactory.getLogger(LoggerFactoryTest.class);
		assertTrue(logger instanceof LoggerJdkImpl);
		assertTrue(logger.isDebugEnabled());
		logAll(logger);
		assertEquals("[FINE:d, FINE:d2+t, INFO:i, INFO:i2+t, WARNING:w, WARNING:w2+t, SEVERE:e, SEVERE:e2+t]", records.toString());

		// At INFO, FINE records are disabled, so isDebugEnabled turns false while info stays on.
		backend.setLevel(java.util.logging.Level.INFO);
		assertFalse(logger.isDebugEnabled());
		assertTrue(logger.isInfoEnabled());
	}
}
