/*
 * Checks how PropertyFilter reads filter names of the form match code, type code, underscore,
 * property names joined by _OR_, with an optional leading number and pipe-separated prefix and
 * suffix, and how it converts values by type code. Also checks the op and value of each expression
 * under match modes and null values, QueryParameter iterating its filters, and rejection of an
 * unknown type code.
 */
package org.dormetra.core.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.GregorianCalendar;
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

	@Test
	public void dropsLeadingNumberAndReadsPrefixSuffixTail() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// With prefix "q" the leading 2 before EQD is dropped, the parts after the pipes become
		// prefix and suffix, and D parses the text into a Date in the default time zone, as the
		// GregorianCalendar below is built.
		request.addParameter("q_2EQD_created|OR|)", "2020-01-02 10:30:00");

		List<PropertyFilter> filters = QueryParameter.buildFromHttpRequest(request, "q").getFilters();

		assertEquals(1, filters.size());
		PropertyFilter f = filters.get(0);
		assertEquals("created", f.getPropertyName());
		assertEquals("OR", f.getPrefix());
		assertEquals(")", f.getSuffix());
		Date expected = new GregorianCalendar(2020, 0, 2, 10, 30, 0).getTime();
		assertEquals(expected, f.getPropertyValues()[0]);
	}

	@Test
	public void expressionsUseMatchModeAndIsNullForNullValues() {
		// START gives "ab%" and END "%ab"; setMatchMode returns the filter, and its expressions
		// follow the latest mode.
		PropertyFilter like = new PropertyFilter("LKS_name", "ab").setMatchMode(MatchMode.START);
		assertEquals(" like ", like.getExpressions().get(0).getOp());
		assertEquals("ab%", like.getExpressions().get(0).getValue());
		assertEquals("%ab", like.setMatchMode(MatchMode.END).getExpressions().get(0).getValue());

		// EQ with a null value turns into an IS NULL op; NN gives the not-null op whatever the
		// value.
		PropertyFilter eqNull = new PropertyFilter("EQS_name", null, new Object[] { null });
		assertEquals("IS NULL", eqNull.getExpressions().get(0).getOp());
		PropertyFilter notNull = new PropertyFilter("name", PropertyFilter.MatchType.NN, new Object[] { null });
		assertEquals(" is not null", notNull.getExpressions().get(0).getOp());
	}

	@Test
	public void queryParameterIteratesEachFilterOnce() {
		// QueryParameter iterates its own filters: the loop is bounded at 3 but hasNext ends it
		// after a and b, and remove after the last next leaves one filter.
		QueryParameter param = QueryParameter.create("EQS_a", "1").put("EQS_b", "2");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < 3 && param.hasNext(); i++) {
			names.append(param.next().getPropertyName());
		}
		assertEquals("ab", names.toString());
		param.remove();
		assertEquals(1, param.getFilters().size());
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsUnknownTypeCode() {
		new PropertyFilter("EQX_name", "a");
	}
}
