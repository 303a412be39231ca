package org.dormetra.core.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 该过滤器只会过滤每次HTTP 请求一次,多次被添加进过滤器链的过滤器将会有问题
 */
public abstract class OncePerHttpRequestFilter implements Filter {
	/**
	 * The suffix added to the filter name to get the attribute name used to
	 * indicate an already filtered request.
	 */
	public static final String ALREADY_FILTERED_SUFFIX = ".FILTERED";

	private FilterConfig filterConfig;

	/**
	 * Invokes <code>doFilterInternal</code> at most once per request; only
	 * HTTP requests and responses are supported.
	 */
	public final void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			throw new ServletException("OncePerRequestFilter just supports HTTP requests");
		}
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String alreadyFilteredAttributeName = getAlreadyFilteredAttributeName();
		if (request.getAttribute(alreadyFilteredAttributeName) != null || shouldNotFilter(httpRequest)) {
			// Proceed without invoking this filter...
			filterChain.doFilter(request, response);
		} else {
			// Do invoke this filter...
			request.setAttribute(alreadyFilteredAttributeName, Boolean.TRUE);
			try {
				doFilterInternal(httpRequest, httpResponse, filterChain);
			} finally {
				// Remove the "already filtered" request attribute for this
				// request.
				request.removeAttribute(alreadyFilteredAttributeName);
			}
		}
	}

	/**
	 * Return the name of the attribute to check for an already filtered
	 * request. <p>
	 * The default implementation takes the configured name of the filter, or
	 * the class name if there is none, and appends ".FILTERED".
	 */
	protected String getAlreadyFilteredAttributeName() {
		String name = getFilterName();
		if (name == null) {
			name = this.getClass().getName();
		}
		return name + ALREADY_FILTERED_SUFFIX;
	}

	/**
	 * Return the configured name of this filter.
	 */
	protected final String getFilterName() {
		return this.filterConfig.getFilterName();
	}

	/**
	 * Can be overridden in subclasses for custom filtering control, returning
	 * <code>true</code> to avoid filtering of the given request.
	 */
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		return false;
	}

	/**
	 * Same contract as for <code>doFilter</code>, but guaranteed to just be
	 * invoked once per request within a single request thread.
	 */
	protected abstract void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws ServletException, IOException;

	public void destroy() {
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		initFilter();
	}

	public FilterConfig getFilterConfig() {
		return this.filterConfig;
	}

	/**
	 * Make the {@link javax.servlet.ServletContext} of this filter available to
	 * subclasses.
	 */
	public ServletContext getServletContext() {
		return getFilterConfig().getServletContext();
	}

	/**
	 * 子类实现，用于提供初始Filter的参数
	 */
	protected void initFilter() throws ServletException {
	}
}
