/*
 * Static helpers for servlet cookies: expiring every cookie a request sent, setting a
 * browser-session cookie, and finding cookies by name or by their domain, path and name. toMap,
 * matchCookie and getCookie(Cookie[], Cookie) all identify a cookie by that domain, path and name
 * triple.
 */
package org.dormetra.core.web.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class CookieUtils {

	/**
	 * 清除站点下所有的cookie
	 * 
	 * @param request
	 * @param response
	 * @param path
	 */
	public static void clearCookie(HttpServletRequest request, HttpServletResponse response, String path) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return;
		}
		for (int i = 0; i < cookies.length; i++) {
			// A cookie is cleared by sending one with the same name, max age 0 and the caller's
			// path; the browser drops it only where that path matches the one it was stored with.
			Cookie emptyCookie = new Cookie(cookies[i].getName(), null);
			emptyCookie.setMaxAge(0);
			emptyCookie.setPath(path);
			response.addCookie(emptyCookie);
		}
	}

	/**
	 * 设置cookie
	 * 
	 * @param response
	 * @param name
	 * @param value
	 * @param path
	 */
	public static void setCookie(HttpServletResponse response, String name, String value, String path) {
		Cookie c = new Cookie(name, value);
		c.setSecure(false);
		c.setPath(path);
		// Max age -1 makes a session cookie that the browser drops when it closes.
		c.setMaxAge(-1);
		response.addCookie(c);
	}
	
	public static Map<String, Cookie> toMap(Cookie[] cookies) {
		if (cookies == null || cookies.length == 0) {
			return new HashMap<String, Cookie>(0);
		}
		// The key is domain, path and name joined with no separator, and a null part appends
		// "null"; a later cookie with the same key replaces an earlier one.
		Map<String, Cookie> map = new HashMap<String, Cookie>(cookies.length * 2);
		for (Cookie c : cookies) {
			StringBuffer sb = new StringBuffer();
			sb.append(c.getDomain());
			sb.append(c.getPath());
			sb.append(c.getName());
			map.put(sb.toString(), c);
		}
		return map;
	}

	public static String getAttribute(Cookie[] cookies, String key) {
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			// The name match ignores case and the first hit's value is returned.
			if (cookie.getName() != null && cookie.getName().equalsIgnoreCase(key)) {
				return cookie.getValue();
			}
		}
		return null;
	}
	
	public static Cookie getCookie(Cookie[] cookies, String key) {
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			// Unlike getAttribute, this match is case-sensitive and skips cookies whose path is
			// null.
			if (cookie.getName() != null && cookie.getName().equals(key) && cookie.getPath() != null) {
				return cookie;
			}
		}
		return null;
	}
	
	public static boolean matchCookie(Cookie cookie1, Cookie cookie2) {
		// StringUtils.equals treats two nulls as equal, so cookies that both lack a domain or a
		// path still match.
		if(!StringUtils.equals(cookie1.getDomain(), cookie2.getDomain())) {
			return false;
		}
		if(!StringUtils.equals(cookie1.getPath(), cookie2.getPath())) {
			return false;
		}
		if(!StringUtils.equals(cookie1.getName(), cookie2.getName())) {
			return false;
		}
		return true;
	}
	
	public static Cookie getCookie(Cookie[] cookies, Cookie cookie) {
		if (cookies == null || cookie == null) {
			return null;
		}
		for (Cookie c : cookies) {
			if (CookieUtils.matchCookie(c, cookie)) {
				return c;
			}
		}
		return null;
	}
}
