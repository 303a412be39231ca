/*
 * Gathers the filters, sort order and a free-form extra map that describe one query. Fluent
 * factories and put methods all return the same instance. Filters come from explicit names and
 * values, from the property values of an Example, or from request parameters through
 * PropertyFilter.buildFromHttpRequest. The class also iterates over its own filter list through
 * one lazily created iterator, so it can be walked only once. Add all filters before the first
 * hasNext or next call, because the list iterator fails fast on the next step after a later
 * change.
 */
package org.dormetra.core.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class QueryParameter implements SortSetable, Iterator<PropertyFilter> {

	/**
	 * getFilters returns this list itself, so callers who change it change the query.
	 */
	private List<PropertyFilter> filters = new ArrayList<PropertyFilter>();
	private SortInfo.SortInfos sortInfos = new SortInfo.SortInfos();
	private Map<String, Object> extra;
	/**
	 * Created on the first hasNext, next or remove call and never reset.
	 */
	private Iterator<PropertyFilter> iterator;

	public static QueryParameter create() {
		return new QueryParameter();
	}

	public static QueryParameter create(String orderBy) {
		return create().setSortInfos(orderBy);
	}

	public static QueryParameter create(PropertyFilter filter) {
		return create().put(filter);
	}

	public static QueryParameter create(List<PropertyFilter> filters) {
		return create().put(filters);
	}

	/**
	 * Uses the two-argument PropertyFilter constructor, so the name may carry match and type
	 * codes.
	 */
	public static QueryParameter create(String propertyName, Object propertyValue) {
		return create().put(new PropertyFilter(propertyName, propertyValue));
	}
	/**
	 * The name is used as given apart from splitting on _OR_, with no code parsing.
	 */
	public static QueryParameter create(String propertyName, Object propertyValue, PropertyFilter.MatchType matchType) {
		return create().put(new PropertyFilter(propertyName, propertyValue, matchType));
	}
	public static QueryParameter create(String filterName, String value, boolean isMultiValues) {
		return create().put(new PropertyFilter(filterName, value, isMultiValues));
	}
	/**
	 * Each example value that isIncluded accepts becomes a filter named by its key, with no code
	 * parsing. A string becomes an LK filter with the example's match mode when like matching is
	 * enabled; every other value becomes an EQ filter. Both kinds carry the example's ignore-case
	 * setting.
	 */
	public static QueryParameter create(Example example) {
		QueryParameter param = new QueryParameter();
		param.setSortInfos(example.getSortInfos());
		Map<String, Object> map = example.propValues();
		for (String key : map.keySet()) {
			Object propertyValue = map.get(key);
			if (example.isIncluded(propertyValue, key)) {
				boolean isString = propertyValue instanceof String;
				if (isString && example.isLikeEnabled()) {
					param.put(new PropertyFilter(key, propertyValue, PropertyFilter.MatchType.LK).enableLike(example.getMatchMode()).setIgnoreCaseEnabled(example.isIgnoreCaseEnabled()));
				} else {
					param.put(new PropertyFilter(key, propertyValue, PropertyFilter.MatchType.EQ).setIgnoreCaseEnabled(example.isIgnoreCaseEnabled()));
				}
			}
		}
		return param;
	}

	/**
	 * 构造查询参数
	 * @param request {@link HttpServletRequest}
	 * @param filterPrefix 参数前缀，默认为 filter
	 * @return {@link QueryParameter}
	 */
	public static QueryParameter buildFromHttpRequest(HttpServletRequest request, String filterPrefix) {
		return create(PropertyFilter.buildFromHttpRequest(request, filterPrefix));
	}

	/**
	 * 构造查询参数
	 * @param request {@link HttpServletRequest}
	 * @return {@link QueryParameter}
	 */
	public static QueryParameter buildFromHttpRequest(HttpServletRequest request) {
		return buildFromHttpRequest(request, "filter");
	}

	public List<SortInfo> getSortInfoList() {
		return sortInfos.getSortInfoList();
	}

	public QueryParameter setSortInfos(String orderBy) {
		// Parses a string such as "-age,name" into a new list held by the current SortInfos.
		return setSortInfos(SortInfo.parseSortColumns(orderBy));
	}

	public QueryParameter addSortInfos(String orderBy) {
		// Appends to the current sort list rather than replacing it.
		getSortInfos().append(orderBy);
		return this;
	}

	public QueryParameter setSortInfos(List<SortInfo> sortInfos) {
		this.sortInfos.setSortInfoList(sortInfos);
		return this;
	}

	public QueryParameter put(String propertyName, String propertyValue) {
		return put(new PropertyFilter(propertyName, propertyValue));
	}

	public QueryParameter put(String propertyName, Object propertyValue, PropertyFilter.MatchType matchType) {
		return put(new PropertyFilter(propertyName, propertyValue, matchType));
	}

	public QueryParameter put(String filterName, String value, boolean isMultiValues) {
		return put(new PropertyFilter(filterName, value, isMultiValues));
	}

	public QueryParameter setSortInfos(SortInfo.SortInfos sortInfos) {
		// Replaces the holder object itself, so later changes made through either reference are
		// shared.
		this.sortInfos = sortInfos;
		return this;
	}

	@Override
	public SortInfo.SortInfos getSortInfos() {
		return sortInfos;
	}

	@Override
	public boolean sortSetted() {
		return !sortInfos.isEmpty();
	}

	@Override
	public boolean hasNext() {
		return filterIterator().hasNext();
	}

	@Override
	public PropertyFilter next() {
		return filterIterator().next();
	}

	@Override
	public void remove() {
		// Removes the filter last returned by next from the underlying list.
		filterIterator().remove();
	}

	private Iterator<PropertyFilter> filterIterator() {
		if (iterator == null) iterator = getFilters().iterator();
		return iterator;
	}

	public QueryParameter put(PropertyFilter filter) {
		getFilters().add(filter);
		return this;
	}

	public QueryParameter put(List<PropertyFilter> filters) {
		getFilters().addAll(filters);
		return this;
	}

	/**
	 * Compares only each filter's first property name and returns the first match, or null when
	 * none matches.
	 */
	public PropertyFilter findByPropertyName(String propertyName) {
		if (propertyName != null) {
			List<PropertyFilter> list = getFilters();
			for (PropertyFilter pf : list) {
				if (propertyName.equals(pf.getPropertyName())) {
					return pf;
				}
			}
			return null;
		}
		return null;
	}

	public QueryParameter removeByPropertyName(String propertyName) {
		if (propertyName != null) {
			List<PropertyFilter> list = getFilters();
			// Walks backwards so that removing an element does not shift the ones still to be
			// checked; every matching filter is removed.
			for (int i = list.size() - 1; i >= 0; i--) {
				if (propertyName.equals(list.get(i).getPropertyName())) {
					list.remove(i);
				}
			}
			return this;
		}
		return this;
	}
	public boolean existsPropertyName(String propertyName) {
		return findByPropertyName(propertyName) != null;
	}

	public QueryParameter remove(PropertyFilter filter) {
		// Removes the first filter that PropertyFilter.equals finds equal.
		getFilters().remove(filter);
		return this;
	}

	public QueryParameter extraPut(String key, Object value) {
		getExtra().put(key, value);
		return this;
	}

	public QueryParameter extraRemove(String key) {
		getExtra().remove(key);
		return this;
	}

	public List<PropertyFilter> getFilters() {
		return filters;
	}

	public Map<String, Object> getExtra() {
		// Created on first use; toString prints null until then.
		if (extra == null) {
			extra = new HashMap<String, Object>();
		}
		return extra;
	}

	@Override
	public String toString() {
		return "QueryParameter [filters=" + filters + ", sortInfos="
				+ sortInfos + ", extra=" + extra + "]";
	}

}
