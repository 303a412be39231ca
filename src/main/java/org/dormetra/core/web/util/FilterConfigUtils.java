/*
 * Reads filter init-params as a string, boolean or int, falling back to a default when a value is
 * missing.
 */
package org.dormetra.core.web.util;

import javax.servlet.FilterConfig;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 读取 Filter 的 init-param
 */
public class FilterConfigUtils {

	public static String getParameter(FilterConfig config, String name, String defaultValue) {
		String value = config.getInitParameter(name);
		return value == null ? defaultValue : value;
	}

	public static boolean getBooleanParameter(FilterConfig config, String name, boolean defaultValue) {
		String value = config.getInitParameter(name);
		// The value is trimmed, and any text other than "true", ignoring case, gives false rather
		// than the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static int getIntParameter(FilterConfig config, String name, int defaultValue) {
		// A missing or non-numeric value gives defaultValue.
		return NumberUtils.toInt(config.getInitParameter(name), defaultValue);
	}
}
