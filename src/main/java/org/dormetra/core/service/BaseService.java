/*
 * Base for services: gives a lazily created logger and holds a cache service, which stays null
 * until setCache is called.
 */
package org.dormetra.core.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dormetra.core.cache.service.CacheService;

public class BaseService {

	private Log logger;
	
	private CacheService cache;

	protected Log getLogger() {
		if (logger == null) {
			// Keyed to the runtime subclass, so each subclass logs under its own name.
			logger = LogFactory.getLog(this.getClass());
		}
		return logger;

	}
	
	public CacheService getCache() {
		return cache;
	}

	public void setCache(CacheService cache) {
		this.cache = cache;
	}

}
