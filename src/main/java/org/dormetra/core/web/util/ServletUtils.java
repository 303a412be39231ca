/*
 * Request-parameter helpers: typed lookups with defaults, prefix-filtered maps through Spring's
 * WebUtils, and rebuilding parameters into a URL query string.
 */
package org.dormetra.core.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.web.util.WebUtils;

/**
 * HttpServletRequest 参数工具类
 */
public class ServletUtils {

	/**
	 * 取得整数参数, 参数不存在或不是数字时返回默认值
	 */
	public static int getIntParameter(HttpServletRequest request, String name, int defaultValue) {
		// A missing or non-numeric parameter, such as "abc", gives defaultValue.
		return NumberUtils.toInt(request.getParameter(name), defaultValue);
	}

	/**
	 * 取得字符串参数, 参数不存在时返回默认值
	 */
	public static String getStringParameter(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * 取得以 prefix 开头的参数, 键为去掉前缀的参数名, 多个值时为 String[]
	 */
	public static Map<String, Object> getParametersStartingWith(HttpServletRequest request, String prefix) {
		// Keys lose the prefix; e.g. with prefix "s_", parameter s_name=tom becomes the entry name
		// -> "tom".
		return WebUtils.getParametersStartingWith(request, prefix);
	}

	/**
	 * 将请求参数合并为 URL 参数串 "a=1&b=2", 不含 noParams 中的参数
	 */
	public static String mergeParamsAsURI(HttpServletRequest request, String... noParams) {
		// An empty prefix matches every parameter name.
		return mergeParamsAsURI("", request, noParams);
	}

	/**
	 * 将以 prefix 开头的请求参数合并为 URL 参数串, 不含 noParams 中的参数
	 */
	public static String mergeParamsAsURI(String prefix, HttpServletRequest request, String... noParams) {
		// Falls back to UTF-8 when the request declares no character encoding.
		String encoding = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
		List<String> excluded = Arrays.asList(noParams);
		StringBuilder sb = new StringBuilder();
		try {
			for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				// Exclusions compare whole names, prefix included, and the prefix stays in the
				// output names.
				if (!name.startsWith(prefix) || excluded.contains(name)) {
					continue;
				}
				for (String value : request.getParameterValues(name)) {
					// Adds an ampersand before every pair except the first.
					if (sb.length() > 0) {
						sb.append('&');
					}
					// Each value of a multi-valued parameter gets its own pair; e.g. q="a b" sent
					// twice gives "q=a+b&q=a+b", because URLEncoder writes spaces as plus signs.
					sb.append(URLEncoder.encode(name, encoding)).append('=').append(URLEncoder.encode(value, encoding));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return sb.toString();
	}
}
