/*
 * HttpSession whose attributes live in a map taken from a SessionStore, while creation time,
 * timeouts, context and invalidation come from the wrapped container session. Attribute writes
 * change the map first. When the store allows it, the whole map is then saved under the given id,
 * using the container session's inactive interval as the timeout.
 */
package org.dormetra.core.web.session.wrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.dormetra.core.web.session.store.SessionStore;

/**
 * 属性保存在 SessionStore 中的 HttpSession
 */
@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
public class HttpSessionStoreWrapper implements HttpSession {

	private final HttpSession session;
	private final SessionStore store;
	private final String sessionId;
	// The map passed in is used directly, so a caller holding it sees every attribute change.
	private final Map sessionData;

	public HttpSessionStoreWrapper(HttpSession session, SessionStore store, String sessionId, Map sessionData) {
		this.session = session;
		this.store = store;
		this.sessionId = sessionId;
		this.sessionData = sessionData;
	}

	private void save() {
		if (store.isSaveOnAttributeChange()) {
			// When saving is off, changes reach only sessionData.
			store.saveSession(sessionId, sessionData, getMaxInactiveInterval());
		}
	}

	public Object getAttribute(String name) {
		return sessionData.get(name);
	}

	public Enumeration getAttributeNames() {
		return Collections.enumeration(sessionData.keySet());
	}

	public void setAttribute(String name, Object value) {
		// A null value is stored under the name, not treated as a removal.
		sessionData.put(name, value);
		save();
	}

	public void removeAttribute(String name) {
		sessionData.remove(name);
		save();
	}

	public Object getValue(String name) {
		return getAttribute(name);
	}

	public String[] getValueNames() {
		return (String[]) sessionData.keySet().toArray(new String[sessionData.size()]);
	}

	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	public void removeValue(String name) {
		removeAttribute(name);
	}

	public void invalidate() {
		// The local map is cleared and the stored copy deleted before the container session is
		// invalidated, so the data is gone even if invalidate throws.
		sessionData.clear();
		store.deleteSession(sessionId);
		session.invalidate();
	}

	public String getId() {
		// Returns the id given at construction, which may differ from the container session's own
		// id.
		return sessionId;
	}

	public long getCreationTime() {
		return session.getCreationTime();
	}

	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	public ServletContext getServletContext() {
		return session.getServletContext();
	}

	public void setMaxInactiveInterval(int interval) {
		// Changes the timeout used by later saves.
		session.setMaxInactiveInterval(interval);
	}

	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	public HttpSessionContext getSessionContext() {
		return session.getSessionContext();
	}

	public boolean isNew() {
		return session.isNew();
	}
}
