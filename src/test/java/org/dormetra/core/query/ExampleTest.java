/*
 * Checks how Example turns a bean's property values into PropertyFilters for a QueryParameter:
 * which properties count, decided by selectors such as excludeZeroes and excludeNone and by
 * excluded names, and how like matching and ignoreCase reach the filter expressions. The sort set
 * on an Example also carries over to the QueryParameter built from it.
 */
package org.dormetra.core.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ExampleTest {

	public static class Person {
		private String name;
		private Integer age;
		private String city;
		/**
		 * A non-null array property, yet the tests expect it to be absent from propValues both by
		 * default and under excludeNone.
		 */
		private String[] tags = { "a" };

		public Person(String name, Integer age, String city) {
			this.name = name;
			this.age = age;
			this.city = city;
		}

		public String getName() {
			return name;
		}

		public Integer getAge() {
			return age;
		}

		public String getCity() {
			return city;
		}

		public String[] getTags() {
			return tags;
		}
	}

	/**
	 * Keys filters by property name, so a repeated name keeps only the last filter.
	 */
	private static Map<String, PropertyFilter> filters(QueryParameter param) {
		Map<String, PropertyFilter> map = new HashMap<String, PropertyFilter>();
		for (PropertyFilter f : param.getFilters()) {
			map.put(f.getPropertyName(), f);
		}
		return map;
	}

	@Test
	public void queryParameterFromExampleUsesLikeForStrings() {
		// The string "to" with START becomes a like filter on "to%", age 30 stays an EQ filter,
		// and the null city gives no filter, hence two filters.
		Example example = Example.create(new Person("to", 30, null)).enableLike(MatchMode.START);
		example.setSortInfos("age desc");

		QueryParameter param = QueryParameter.create(example);

		Map<String, PropertyFilter> f = filters(param);
		assertEquals(2, f.size());
		assertEquals(PropertyFilter.MatchType.LK, f.get("name").getMatchType());
		assertEquals("to%", f.get("name").getExpressions().get(0).getValue());
		assertEquals(PropertyFilter.MatchType.EQ, f.get("age").getMatchType());
		assertEquals(30, f.get("age").getExpressions().get(0).getValue());
		assertEquals("age desc", param.getSortInfos().toString());
	}

	@Test
	public void ignoreCaseReachesEachFilterExpression() {
		// Both name and age filters must carry ignoreCase on their expression, not only the string
		// one.
		QueryParameter param = QueryParameter.create(Example.create(new Person("tom", 3, null)).ignoreCase());
		assertEquals(2, param.getFilters().size());
		for (PropertyFilter f : param.getFilters()) {
			assertTrue(f.getExpressions().get(0).isIgnoreCase());
		}
	}

	@Test
	public void selectorsAndExcludedPropertiesDecideTheValues() {
		Person p = new Person("tom", 0, "x");
		// Name, the zero age and city are kept by default (3); excludeZeroes drops age 0, while
		// excludeNone keeps it and excludeProperty still removes city.
		assertEquals(3, Example.create(p).propValues().size());
		assertFalse(Example.create(p).excludeZeroes().propValues().containsKey("age"));
		Map<String, Object> values = Example.create(p).excludeNone().excludeProperty("city").propValues();
		assertTrue(values.containsKey("age"));
		assertFalse(values.containsKey("city"));
		assertFalse(values.containsKey("tags"));
	}

	@Test
	public void enableLikeDefaultsToExactMatch() {
		// enableLike with no mode adds no wildcards to the value.
		QueryParameter param = QueryParameter.create(Example.create(new Person("tom", null, null)).enableLike());
		assertEquals("tom", param.getFilters().get(0).getExpressions().get(0).getValue());
	}
}
