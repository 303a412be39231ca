/*
 * Backs each request's HttpSession with an external SessionStore. doFilterInternal wraps the
 * request so that the first session access loads stored data, keyed by a session-id cookie, into a
 * map shared with an HttpSessionStoreWrapper. When the store does not save on each attribute
 * change, that map is written back once after the chain finishes. The store comes lazily from a
 * Spring bean or a subclass, and the init parameters read in initFilter are in place before the
 * first request.
 */
package org.dormetra.core.web.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dormetra.core.web.request.wrapper.SessionRequestWrapper;
import org.dormetra.core.web.session.store.SessionStore;
import org.dormetra.core.web.session.wrapper.HttpSessionStoreWrapper;
import org.dormetra.core.web.util.FilterConfigUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Http Session过滤器
 */
public class HttpSessionStoreFilter extends OncePerHttpRequestFilter {

	private static Log logger = LogFactory.getLog(HttpSessionStoreFilter.class);

	private String sessionIdName = "J_SESSIONID"; // session cookie名称
	private String storeBeanId = "sessionStore";
	private boolean crossContext = true;
	/**
	 * Cookie max age in seconds; the default -1 makes a non-persistent cookie that the browser
	 * drops when it closes.
	 */
	private int timeout = -1;
	private boolean keepAlive = false;

	protected SessionStore sessionStore;

	@Override
	protected void initFilter() throws ServletException {
		super.initFilter();
		sessionIdName = FilterConfigUtils.getParameter(getFilterConfig(), "sessionIdName", sessionIdName);
		crossContext = FilterConfigUtils.getBooleanParameter(getFilterConfig(), "crossContext", crossContext);
		storeBeanId = FilterConfigUtils.getParameter(getFilterConfig(), "storeBeanId", storeBeanId);
		timeout = FilterConfigUtils.getIntParameter(getFilterConfig(), "timeout", timeout);
		keepAlive = FilterConfigUtils.getBooleanParameter(getFilterConfig(), "keepAlive", keepAlive);
	}

	/**
	 * Resolves the store only once, but on every call copies crossContext into its
	 * save-on-attribute-change flag and keepAlive into its keep-alive flag.
	 */
	protected SessionStore getSessionStore() {
		if (sessionStore == null) {
			WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
			sessionStore = wac.getBean(storeBeanId, SessionStore.class);
			logger.debug(new StringBuilder("Using '").append(sessionStore.getClass().getSimpleName()).append("' SessionStore for HttpSessionStoreFilter").toString());
		}
		sessionStore.setSaveOnAttributeChange(crossContext);
		sessionStore.setKeepAlive(keepAlive);
		return sessionStore;
	}

	protected void doFilterInternal(HttpServletRequest request, final HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		// A new map for each request, filled by the create handler from the store and read by the
		// finally block when saving.
		final Map sessionData = new HashMap();
		SessionRequestWrapper wrapper = new SessionRequestWrapper(request, new SessionRequestWrapper.SessionCreateHandler() {
			public HttpSession execute(HttpSession session) {
				String sessionId = generateSessionId(request, response, session.getId());
				loadSessionData(sessionId, sessionData, session.getMaxInactiveInterval());
				HttpSession storedSession = new HttpSessionStoreWrapper(session, getSessionStore(), sessionId, sessionData);
				logger.debug(new StringBuilder("wrap stored session:").append(sessionId).toString());
				return storedSession;
			}
		});
		try {
			logger.debug(new StringBuilder(String.valueOf(request.getRequestURI())).append("进入过滤器").append(this.getClass().getSimpleName()).append("...").toString());
			filterChain.doFilter(wrapper, response);
		} finally {
			// Runs even when the chain throws; getSession(false) avoids creating a session just to
			// save it, and an empty map is not written.
			if (!getSessionStore().isSaveOnAttributeChange()) {
				// saved under the stored session's id (the cookie's value), where the next request loads it
				HttpSession session = wrapper.getSession(false);
				if (session != null && !sessionData.isEmpty()) {
					getSessionStore().saveSession(session.getId(), sessionData, session.getMaxInactiveInterval());
				}
			}
		}
	}

	/**
	 * 加载session数据
	 */
	@SuppressWarnings("unchecked")
	private boolean loadSessionData(String sessionId, Map sessionData, int timeoutSeconds) {
		// Copies stored attributes into sessionData; a missing entry or a store exception leaves
		// the map unchanged, and the exception is logged.
		try {
			Map map = getSessionStore().getSession(sessionId, timeoutSeconds);
			if (map == null) {
				return false;
			}
			sessionData.putAll(map);
			return true;
		} catch (Exception e) {
			logger.error(new StringBuilder("load session data error,cause:").append(e).toString(), e);
			return false;
		}
	}

	private String generateSessionId(HttpServletRequest request, HttpServletResponse response, String value) {
		Cookie cookie = null;
		Cookie[] cookies = request.getCookies();
		// If several cookies carry sessionIdName, the last one found wins.
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (sessionIdName.equals(cookies[i].getName())) {
				cookie = cookies[i];
			}
		}
		if (cookie == null) {
			// A session id from the URL or a parameter is the client's choice; the container's own id is taken
			cookie = new Cookie(sessionIdName, value);
		}
		// Path "/" makes the browser send the cookie to every context on the host; re-adding the
		// cookie on each session wrap also refreshes its max age.
		if (crossContext) {
			cookie.setPath("/");
		}
		cookie.setMaxAge(timeout);
		response.addCookie(cookie);
		return cookie.getValue();
	}
}
