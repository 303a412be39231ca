/*
 * Checks the cookie helpers: writing a cookie, expiring every cookie the request sent, finding
 * cookies by name or by name and path, and keying cookies into a map.
 */
package org.dormetra.core.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CookieUtilsTest {

	private static Cookie cookie(String name, String value, String path) {
		Cookie c = new Cookie(name, value);
		c.setPath(path);
		return c;
	}

	@Test
	public void setsAndClearsCookies() {
		MockHttpServletResponse response = new MockHttpServletResponse();
		CookieUtils.setCookie(response, "lang", "zh", "/app");
		Cookie set = response.getCookie("lang");
		assertEquals("zh", set.getValue());
		assertEquals("/app", set.getPath());
		// No max age is set, so it stays -1 and the cookie lasts only for the browser session.
		assertEquals(-1, set.getMaxAge());

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(new Cookie("a", "1"), new Cookie("b", "2"));
		response = new MockHttpServletResponse();
		CookieUtils.clearCookie(request, response, "/");
		// One expiring cookie is written per request cookie, with max age 0 and a null value.
		assertEquals(2, response.getCookies().length);
		assertEquals(0, response.getCookie("b").getMaxAge());
		assertNull(response.getCookie("b").getValue());
	}

	@Test
	public void findsAndMatchesCookies() {
		Cookie a = cookie("sid", "1", "/");
		Cookie b = cookie("Lang", "zh", "/app");
		Cookie[] cookies = { a, b, new Cookie("nopath", "x") };
		// Lookup by name ignores case, so "lang" finds "Lang"; a null array gives null.
		assertEquals("zh", CookieUtils.getAttribute(cookies, "lang"));
		assertNull(CookieUtils.getAttribute(null, "lang"));
		assertSame(a, CookieUtils.getCookie(cookies, "sid"));
		// A cookie with no path is not returned by a lookup on its name.
		assertNull(CookieUtils.getCookie(cookies, "nopath"));
		// Matching by cookie compares name and path but not value, so a different value still
		// finds b while a different path does not.
		assertSame(b, CookieUtils.getCookie(cookies, cookie("Lang", "other", "/app")));
		assertNull(CookieUtils.getCookie(cookies, cookie("Lang", "zh", "/")));
		assertTrue(CookieUtils.matchCookie(a, cookie("sid", "2", "/")));
		assertFalse(CookieUtils.matchCookie(a, cookie("sid", "1", "/x")));

		Map<String, Cookie> map = CookieUtils.toMap(cookies);
		// Map keys join domain, path and name, and a null domain appears as the text "null".
		assertSame(b, map.get("null/appLang"));
		assertTrue(CookieUtils.toMap(null).isEmpty());
	}
}
