package org.dormetra.core.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class PropertyFilterTest {

	private static Map<String, PropertyFilter> byName(List<PropertyFilter> filters) {
		Map<String, PropertyFilter> map = new HashMap<String, PropertyFilter>();
		for (PropertyFilter f : filters) {
			map.put(f.getPropertyName(), f);
		}
		return map;
	}

	@Test
	public void buildsFiltersFromRequestAndSkipsBlankValues() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("filter_EQS_name", "tom");
		request.addParameter("filter_LKS_title_OR_memo", "abc");
		request.addParameter("filter_GEI_age", "18");
		request.addParameter("filter_EQL_id", new String[] { "1", "2" });
		request.addParameter("filter_EQS_blank", "  ");
		request.addParameter("other", "x");

		Map<String, PropertyFilter> filters = byName(PropertyFilter.buildFromHttpRequest(request));

		assertEquals(4, filters.size());
		PropertyFilter name = filters.get("name");
		assertEquals(PropertyFilter.MatchType.EQ, name.getMatchType());
		assertArrayEquals(new Object[] { "tom" }, name.getPropertyValues());

		PropertyFilter title = filters.get("title");
		assertEquals(PropertyFilter.MatchType.LK, title.getMatchType());
		assertArrayEquals(new String[] { "title", "memo" }, title.getPropertyNames());
		assertEquals("%abc%", title.getExpressions().get(0).getValue());

		PropertyFilter age = filters.get("age");
		assertEquals(PropertyFilter.MatchType.GE, age.getMatchType());
		assertArrayEquals(new Object[] { 18 }, age.getPropertyValues());

		assertArrayEquals(new Object[] { 1L, 2L }, filters.get("id").getPropertyValues());
	}
}
