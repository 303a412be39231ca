/*
 * Checks the Jackson-based JSON helper in both its static and instance forms, using the Item bean.
 * Serialisation is tested for null handling, excluded property names and a JSON filter template.
 * Deserialisation is tested for the date pattern, lists, unknown fields and text that is not JSON.
 */
package org.dormetra.core.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonExtUtilsTest {

	/**
	 * Bean with a nested Item, so the filter template can select properties of a child.
	 */
	public static class Item {
		private String name;
		private Integer count;
		private Date created;
		private Item child;

		public Item() {
		}

		public Item(String name, Integer count, Date created) {
			this.name = name;
			this.count = count;
			this.created = created;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}

		public Date getCreated() {
			return created;
		}

		public void setCreated(Date created) {
			this.created = created;
		}

		public Item getChild() {
			return child;
		}

		public void setChild(Item child) {
			this.child = child;
		}
	}

	/**
	 * Calendar months count from zero, so 2 is the third month, which matches the month in the
	 * expected "yyyy-MM-dd HH:mm:ss" text.
	 */
	private static final Date DATE = new GregorianCalendar(2021, 2, 4, 5, 6, 7).getTime();

	@Test
	public void staticSerializationWithAndWithoutEmptyPropertiesAndFilters() {
		Item item = new Item("a", null, DATE);
		// true writes null properties; false drops them.
		assertEquals("{\"name\":\"a\",\"count\":null,\"created\":\"2021-03-04 05:06:07\",\"child\":null}", JsonExtUtils.jsonFromObject(item, true));
		assertEquals("{\"name\":\"a\",\"created\":\"2021-03-04 05:06:07\"}", JsonExtUtils.jsonFromObject(item, false));
		// The named properties are excluded while nulls stay, so child remains as null.
		assertEquals("{\"name\":\"a\",\"child\":null}", JsonExtUtils.jsonFromObject(item, "count", "created"));

		item.setChild(new Item("b", 2, null));
		// In the template, a key marks a property to keep, and a nested object selects within the
		// child, so only name and child.count survive.
		assertEquals("{\"name\":\"a\",\"child\":{\"count\":2}}", JsonExtUtils.jsonFromObject(item, "{\"name\":1,\"child\":{\"count\":1}}"));
	}

	@Test
	public void staticDeserializationReadsDatesListsAndIgnoresUnknownFields() {
		Item item = JsonExtUtils.objectFromJson("{\"name\":\"a\",\"created\":\"2021-03-04 05:06:07\",\"unknown\":1}", Item.class);
		assertEquals("a", item.getName());
		assertEquals(DATE, item.getCreated());
		List<Item> items = JsonExtUtils.objectFromJsonList("[{\"name\":\"a\"},{\"name\":\"b\",\"count\":3}]", Item.class);
		assertEquals(Integer.valueOf(3), items.get(1).getCount());
		// A JSON object where a list is expected gives null, as does text that is not JSON;
		// neither throws.
		assertNull(JsonExtUtils.objectFromJsonList("{\"name\":\"a\"}", Item.class));
		assertNull(JsonExtUtils.objectFromJson("not json", Item.class));
	}

	@Test
	public void instanceRoundTrip() {
		JsonExtUtils json = JsonExtUtils.create();
		String text = json.toJson(new Item("a", 0, null));
		// The default instance omits nulls but keeps zero, so count 0 is written and created is
		// not.
		assertEquals("{\"name\":\"a\",\"count\":0}", text);
		assertEquals("a", json.fromJson(text, Item.class).getName());
		// Elements of an untyped list come back as Integers, equal to Arrays.asList(1, 2).
		Object list = json.fromJson("[1,2]", List.class);
		assertEquals(Arrays.asList(1, 2), list);
		assertEquals("b", json.fromJson("[{\"name\":\"b\"}]", Item[].class)[0].getName());
		assertEquals("b", json.fromJsonList("[{\"name\":\"b\"}]", Item.class).get(0).getName());
		// This instance is built with an inclusion rule and a date pattern; a JSON number in an
		// untyped map is read as an Integer.
		Map<?, ?> map = JsonExtUtils.create(org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.ALWAYS, "yyyy-MM-dd").fromJson("{\"d\":1}", Map.class);
		assertEquals(1, map.get("d"));
	}
}
