/*
 * Runs the session-store filters against a live memcached and reads the stored entries straight
 * from it through a separate client. Each call to the request helper builds a new request with its
 * own container session, passes an optional cookie, and runs a callback on the session the filter
 * hands down the chain. Only the cookie carries a session from one request to the next. The tests
 * cover writing, updating and removing attributes, invalidation, deferred saving without
 * cross-context mode, refusal of a session id given as a parameter, and taking the store from a
 * Spring context.
 */
package org.dormetra.core.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dormetra.core.cache.memcache.MemcachedClient;
import org.dormetra.core.cache.memcache.MemcachedClientFactory;
import org.dormetra.core.web.session.store.MemcachedSessionStore;
import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * Session filters against the memcached that .ci/run starts (port: system property memcached.port).
 */
public class HttpSessionStoreFilterTest {

	/**
	 * The port comes from the memcached.port system property, or 11311 when it is unset.
	 */
	static final String HOSTS = "127.0.0.1:" + Integer.getInteger("memcached.port", 11311);

	/**
	 * Client used only to inspect what the filter stored, keyed by the cookie value.
	 */
	private final MemcachedClient memcached = MemcachedClientFactory.getMemcachedClient(HOSTS);
	private final MockServletContext context = new MockServletContext();

	/**
	 * Callback run inside the filter chain on the session the filter exposes. It may assert
	 * freely, since assertion errors are not Exceptions and pass through the wrapper unchanged.
	 */
	interface SessionWork {
		void run(HttpSession session) throws Exception;
	}

	/** One request through the filter, on a fresh container session; returns the session cookie. */
	private Cookie request(HttpSessionStoreFilter filter, Cookie cookie, final SessionWork work) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		// The container session id is "raw" plus a nanosecond stamp, so each request starts with a
		// container session of its own.
		request.setSession(new MockHttpSession(context, "raw" + System.nanoTime()));
		if (cookie != null) {
			request.setCookies(cookie);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, new FilterChain() {
			public void doFilter(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res) {
				try {
					work.run(((HttpServletRequest) req).getSession());
				} catch (Exception e) {
					// This chain's doFilter declares no checked exceptions, so checked ones are
					// wrapped to still fail the test.
					throw new IllegalStateException(e);
				}
			}
		});
		return response.getCookie("J_SESSIONID");
	}

	private HttpSessionStoreFilter memcachedFilter(String crossContext) throws Exception {
		MockFilterConfig config = new MockFilterConfig(context, "sessionFilter");
		config.addInitParameter("hosts", HOSTS);
		config.addInitParameter("crossContext", crossContext);
		// The timeout also becomes the cookie's max age of 600 seconds, as the first test checks.
		config.addInitParameter("timeout", "600");
		config.addInitParameter("keepAlive", "true");
		HttpSessionStoreFilter filter = new HttpSessionMemcachedStoreFilter();
		filter.init(config);
		return filter;
	}

	@Test
	public void sessionAttributesLiveInMemcachedUnderTheCookie() throws Exception {
		HttpSessionStoreFilter filter = memcachedFilter("true");
		final Cookie cookie = request(filter, null, new SessionWork() {
			public void run(HttpSession session) {
				session.setAttribute("user", "tom");
			}
		});
		// The cookie covers the whole site under path "/".
		assertEquals("/", cookie.getPath());
		assertEquals(600, cookie.getMaxAge());
		// The stored value is a map of attribute names to values, kept under the session id.
		assertEquals("tom", ((Map<?, ?>) memcached.get(cookie.getValue())).get("user"));
		assertTrue(filter.getSessionStore().isKeepAlive());

		request(filter, cookie, new SessionWork() {
			public void run(HttpSession session) {
				// The session reached through the filter takes its id from the cookie, not from
				// the container session.
				assertEquals(cookie.getValue(), session.getId());
				assertEquals("tom", session.getAttribute("user"));
				session.setAttribute("role", "admin");
				session.removeAttribute("user");
			}
		});
		// After the removal, the stored map holds exactly the one attribute that is left.
		assertEquals(Collections.singletonMap("role", "admin"), memcached.get(cookie.getValue()));

		request(filter, cookie, new SessionWork() {
			public void run(HttpSession session) {
				session.invalidate();
			}
		});
		// Invalidation deletes the memcached entry.
		assertNull(memcached.get(cookie.getValue()));
	}

	@Test
	public void withoutCrossContextDataIsSavedAtTheEndOfTheRequest() throws Exception {
		final String[] id = new String[1];
		HttpSessionStoreFilter filter = memcachedFilter("false");
		Cookie cookie = request(filter, null, new SessionWork() {
			public void run(HttpSession session) {
				session.setAttribute("user", "ann");
				id[0] = session.getId();
				// With crossContext false, nothing is in memcached while the request runs; the map
				// is written when the filter finishes.
				assertNull(memcached.get(id[0]));
			}
		});
		assertEquals(id[0], cookie.getValue());
		assertEquals("ann", ((Map<?, ?>) memcached.get(id[0])).get("user"));

		request(filter, cookie, new SessionWork() {
			public void run(HttpSession session) {
				session.setAttribute("user", "bob");
			}
		});
		assertEquals("bob", ((Map<?, ?>) memcached.get(id[0])).get("user"));
	}

	@Test
	public void aSessionIdGivenAsRequestParameterIsNotTaken() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setSession(new MockHttpSession(context, "raw" + System.nanoTime()));
		// A J_SESSIONID request parameter must not be adopted as the session id.
		request.addParameter("J_SESSIONID", "chosen");
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		memcachedFilter("true").doFilter(request, response, chain);
		((HttpServletRequest) chain.getRequest()).getSession();
		// The getSession call on the wrapped request above makes the filter create a session. The
		// cookie then carries the container session's id instead of "chosen".
		assertEquals(request.getSession().getId(), response.getCookie("J_SESSIONID").getValue());
	}

	@Test
	public void storeComesFromSpringContext() throws Exception {
		StaticWebApplicationContext wac = new StaticWebApplicationContext();
		// The store is registered as a Spring singleton, and the filter, given no init parameters,
		// takes it from the root web application context.
		wac.registerSingleton("sessionStore", MemcachedSessionStore.class, new MutablePropertyValues(Collections.singletonMap("hosts", HOSTS)));
		wac.refresh();
		context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
		HttpSessionStoreFilter filter = new HttpSessionStoreFilter();
		filter.init(new MockFilterConfig(context, "springSessionFilter"));

		Cookie cookie = request(filter, null, new SessionWork() {
			public void run(HttpSession session) {
				session.setAttribute("user", "bob");
			}
		});
		assertEquals("bob", ((Map<?, ?>) memcached.get(cookie.getValue())).get("user"));
		// No timeout is configured here, so the cookie has max age -1 and lasts only for the
		// browser session.
		assertEquals(-1, cookie.getMaxAge());
	}
}
