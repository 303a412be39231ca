/*
 * Spring factory bean that wraps the native client given to setClient in its matching
 * MemcachedClient, and getObject yields null when no registered wrapper fits.
 */
package org.dormetra.core.cache.memcache;

import org.springframework.beans.factory.FactoryBean;

public class MemcachedClientFactoryBean implements FactoryBean<Object> {

	private Object client;

	@Override
	public Object getObject() throws Exception {
		return MemcachedClientFactory.getMemcachedClient(client);
	}

	@Override
	public Class<?> getObjectType() {
		return MemcachedClient.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	public Object getClient() {
		return client;
	}

	public void setClient(Object client) {
		this.client = client;
	}

}
