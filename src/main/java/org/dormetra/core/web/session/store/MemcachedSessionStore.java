/*
 * Keeps each session's attribute map in memcached under its session id, through a client built
 * lazily from the configured hosts or injected with setClient. Store failures are logged and
 * swallowed, so reads return null and writes and deletes return normally.
 */
package org.dormetra.core.web.session.store;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dormetra.core.cache.memcache.MemcachedClient;
import org.dormetra.core.cache.memcache.MemcachedClientFactory;

public class MemcachedSessionStore extends SessionStore {

	private MemcachedClient client;

	private String hosts;

	protected static final Log logger = LogFactory.getLog(MemcachedSessionStore.class);

	public MemcachedSessionStore() {
	}

	public MemcachedSessionStore(String hosts) {
		setHosts(hosts);
	}

	/**
	 * Builds the client from hosts on the first call and reuses it after that, so setHosts must
	 * run before the first store operation unless setClient has already supplied a client.
	 */
	private MemcachedClient getMemcachedClient() {
		if (client == null) {
			client = MemcachedClientFactory.getMemcachedClient(hosts);
		}
		return client;
	}

	public void deleteSession(String sessionId) {
		try {
			getMemcachedClient().delete(sessionId);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * A null result means either no entry or a failed lookup, because get swallows the exception.
	 */
	public Map getSession(String sessionId, int timeoutSeconds) {
		Map result = (Map) get(sessionId, timeoutSeconds);
		logger.debug((new StringBuilder()).append(sessionId).append(result).toString());
		return result;
	}

	private Object get(String sessionId, int timeoutSeconds) {
		try {
			// With keep-alive on, the read also resets the entry's expiry to timeoutSeconds, so an
			// active session does not lapse; a plain get leaves the expiry unchanged.
			if (isKeepAlive()){
				return getMemcachedClient().getAndTouch(sessionId, timeoutSeconds);
			}
			else{
				return getMemcachedClient().get(sessionId);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	public void saveSession(String sessionId, Map sessionData, int timeoutSeconds) {
		try {
			// timeoutSeconds becomes the entry's expiry; if the write fails, the caller is not
			// told.
			getMemcachedClient().set(sessionId, sessionData, timeoutSeconds);
			logger.debug((new StringBuilder()).append(sessionId).append(sessionData).toString());
		}
		catch (Exception e) {
			logger.error((new StringBuilder()).append(e).toString(), e);
		}
	}

	public void setClient(MemcachedClient memcachedClient) {
		client = memcachedClient;
	}

	public void setHosts(String hosts) {
		this.hosts = hosts;
	}
}
