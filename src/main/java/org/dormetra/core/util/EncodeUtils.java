/*
 * URL-decoding helpers built on java.net.URLDecoder, with encoding() supplying UTF-8 whenever the
 * caller passes null.
 */
package org.dormetra.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * URL 编码工具类, 编码为 null 时使用 UTF-8
 */
public class EncodeUtils {

	private static final Pattern URL_ESCAPE = Pattern.compile("%[0-9a-fA-F]{2}");

	/**
	 * 值中含有可以解码的 %XX 转义时为 true
	 */
	public static boolean isUrlEncode(String value, String encoding) {
		// At least one %XX escape is required first, so "a+b" is reported as not encoded even
		// though decoding would change it.
		if (value == null || !URL_ESCAPE.matcher(value).find()) {
			return false;
		}
		try {
			// A malformed escape elsewhere, as in "%41%", or an unknown encoding makes decoding
			// throw and the result false.
			URLDecoder.decode(value, encoding(encoding));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String urlDecode(String value, String encoding) {
		try {
			return URLDecoder.decode(value, encoding(encoding));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static String encoding(String encoding) {
		return encoding == null ? "UTF-8" : encoding;
	}
}
