/*
 * Loads classpath property files into one Properties instance and reads strings and ints from it,
 * with defaults. Repeated load calls merge, and a later file overrides keys from earlier ones.
 */
package org.dormetra.core.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 读取 classpath 中的属性文件
 */
public class PropertiesHelper {

	private final Properties properties = new Properties();

	/**
	 * 从 classpath 加载属性文件 (UTF-8), 找到并读取成功时返回 true
	 */
	public boolean load(String resource) {
		// A leading slash is stripped because ClassLoader resource names do not start with one.
		InputStream in = PropertiesHelper.class.getClassLoader().getResourceAsStream(resource.replaceFirst("^/", ""));
		if (in == null) {
			return false;
		}
		try {
			properties.load(new InputStreamReader(in, "UTF-8"));
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		// A missing or non-numeric value yields defaultValue.
		return NumberUtils.toInt(properties.getProperty(key), defaultValue);
	}
}
