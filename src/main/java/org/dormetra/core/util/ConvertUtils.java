/*
 * Converts a text value to String, one of four wrapper types or Date, trimming it before parsing.
 */
package org.dormetra.core.util;

import java.text.ParseException;
import java.util.Date;

/**
 * 类型转换工具类
 */
public class ConvertUtils {

	/**
	 * DateUtils.parseDate tries these in order, so both input with a time part and date-only input
	 * parse.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	/**
	 * 将字符串转换为 String, Integer, Long, Double, Boolean 或 Date (yyyy-MM-dd, yyyy-MM-dd HH:mm:ss)
	 */
	public static Object convertStringToObject(String value, Class<?> toType) {
		// A null value comes back as null for every target type, and String targets get the value
		// untrimmed.
		if (value == null || toType == String.class) {
			return value;
		}
		String s = value.trim();
		if (toType == Integer.class) {
			return Integer.valueOf(s);
		} else if (toType == Long.class) {
			return Long.valueOf(s);
		} else if (toType == Double.class) {
			return Double.valueOf(s);
		} else if (toType == Boolean.class) {
			// Never fails: any text other than "true", ignoring case, gives false.
			return Boolean.valueOf(s);
		} else if (toType == Date.class) {
			try {
				return DateUtils.parseDate(s, DATE_PATTERNS);
			} catch (ParseException e) {
				throw new IllegalArgumentException("无法转换为日期: " + value, e);
			}
		}
		throw new IllegalArgumentException("不支持转换的类型: " + toType);
	}
}
