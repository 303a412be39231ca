/*
 * Base for paged actions: it fills a Page from the current request when constructed and, when
 * rendering a Page as JSON or JSONP, serializes it through a property filter list that subclasses
 * supply via serializePageFilters; any other data falls back to BaseAction rendering.
 */
package org.dormetra.core.web.action;

import javax.servlet.http.HttpServletRequest;

import org.dormetra.core.query.Page;
import org.dormetra.core.query.PageFactory;
import org.dormetra.core.web.util.JsonExtUtils;

/**
 * 
 * 分页Action基类
 */
public class BasePageAction extends BaseAction {
	private static final long serialVersionUID = 1L;
	protected Page page = new Page();

	public BasePageAction() {
		this(true);
	}

	/**
	 * With bindRequest false or no current request, page keeps its defaults; a bind failure is
	 * logged by message only and construction still completes.
	 */
	public BasePageAction(boolean bindRequest) {
		if (bindRequest) {
			HttpServletRequest request = getRequest();
			if (request != null) {
				try {
					PageFactory.bindPage(page, getRequest());
				} catch (Exception e) {
					getLogger().error(e.getMessage());
				}
			}
		}
	}

	public Page getPage() {
		return page;
	}

	public void renderJson(Object data, boolean incEmptyProp, String... headers) {
		String[] filters = serializePageFilters();
		// Both conditions are needed, and because serializePageFilters returns null here, only a
		// subclass that overrides it reaches this branch.
		if (data instanceof Page && filters != null) {
			render(JSON_TYPE, JsonExtUtils.jsonFromObject(data, incEmptyProp, filters), headers);
		} else {
			super.renderJson(data, incEmptyProp, headers);
		}
	}

	public void renderJsonp(String callbackName, Object object, boolean incEmptyProp, String... headers) {
		String[] filters = serializePageFilters();
		if (object instanceof Page && filters != null) {
			String jsonString = JsonExtUtils.jsonFromObject(object, incEmptyProp, filters).toString();
			String result = callbackName + "(" + jsonString + ");";
			render(JS_TYPE, result, headers);
		} else {
			super.renderJsonp(callbackName, object, incEmptyProp, headers);
		}
	}

	protected String[] serializePageFilters() {
		return null;
	}
}
