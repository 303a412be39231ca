/*
 * Abstract storage for session attribute maps keyed by session id. Reads and writes take the
 * timeout in seconds, and two flags configure how callers use the store.
 */
package org.dormetra.core.web.session.store;

import java.util.Map;

/**
 * HTTP SESSION 数据的存储
 */
public abstract class SessionStore {

	private boolean keepAlive = false;

	/**
	 * HttpSessionStoreWrapper checks this after every attribute change to decide whether to write
	 * the whole map back at once; it starts out on.
	 */
	private boolean saveOnAttributeChange = true;

	/**
	 * 读取 session 数据, 不存在时返回 null
	 */
	public abstract Map getSession(String sessionId, int timeoutSeconds);

	public abstract void saveSession(String sessionId, Map sessionData, int timeoutSeconds);

	public abstract void deleteSession(String sessionId);

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public boolean isSaveOnAttributeChange() {
		return saveOnAttributeChange;
	}

	public void setSaveOnAttributeChange(boolean saveOnAttributeChange) {
		this.saveOnAttributeChange = saveOnAttributeChange;
	}
}
