/*
 * Hands out a session built by a SessionCreateHandler, calling the handler once per distinct
 * container session and caching the result for later calls.
 */
package org.dormetra.core.web.request.wrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Http Session创建代理Request包装类
 */
public class SessionRequestWrapper extends HttpServletRequestWrapper {
	private SessionCreateHandler sessionCreateHandler;
	private HttpSession rawSession;
	private HttpSession wrapSession;

	public SessionRequestWrapper(HttpServletRequest request, SessionCreateHandler sessionCreateHandler) {
		super(request);
		this.sessionCreateHandler = sessionCreateHandler;
	}

	public HttpSession getSession(boolean create) {
		// Returns null without calling the handler, so asking without create never makes a
		// session.
		if (!create && super.getSession(false) == null)
			return null;
		HttpSession session = super.getSession();
		// A first or replaced container session, such as a new one after invalidation, triggers a
		// fresh wrap.
		if (rawSession != session) {
			rawSession = session;
			wrapSession = sessionCreateHandler.execute(session);
		}
		return wrapSession;
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	public interface SessionCreateHandler {
		public HttpSession execute(HttpSession session);
	}
}
