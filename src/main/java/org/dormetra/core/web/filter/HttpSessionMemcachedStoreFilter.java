/*
 * Replaces the Spring bean lookup of the parent filter with a Memcached store built from the
 * "hosts" init parameter, which defaults to an empty string; once sessionStore is set,
 * super.getSessionStore() only reapplies the filter's settings.
 */
package org.dormetra.core.web.filter;

import javax.servlet.ServletException;

import org.dormetra.core.web.session.store.MemcachedSessionStore;
import org.dormetra.core.web.session.store.SessionStore;
import org.dormetra.core.web.util.FilterConfigUtils;

/**
 * <p>
 * 将HTTP SESSION数据存入MEMCACHED中的过滤器
 */
public class HttpSessionMemcachedStoreFilter extends HttpSessionStoreFilter {
	private String hosts;

	@Override
	protected SessionStore getSessionStore() {
		if (sessionStore == null) {
			sessionStore = new MemcachedSessionStore(hosts);
		}
		return super.getSessionStore();
	}

	@Override
	protected void initFilter() throws ServletException {
		super.initFilter();
		hosts = FilterConfigUtils.getParameter(getFilterConfig(), "hosts", "");
	}
}
