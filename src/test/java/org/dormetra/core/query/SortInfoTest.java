/*
 * Checks parsing of sort text into SortInfo entries and whitelisting of order-by columns with
 * ognl.Test.checkOrderBy.
 */
package org.dormetra.core.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class SortInfoTest {

	@Test
	public void parsesColumnsAndDropsQuotedOrEscapedEntries() {
		// Entries containing a quote or backslash are dropped, leaving name DESC and age;
		// direction ignores case and defaults to ascending, a leading - means desc and + asc, and
		// blank text gives an empty list.
		List<SortInfo> infos = SortInfo.parseSortColumns("name DESC, age, x' or 1=1, a\\b");
		assertEquals(2, infos.size());
		assertEquals("name", infos.get(0).getPropertyName());
		assertFalse(infos.get(0).isAscending());
		assertEquals("age", infos.get(1).getPropertyName());
		assertTrue(infos.get(1).isAscending());
		assertTrue(SortInfo.parseSortColumns(" ").isEmpty());
		assertEquals("[created desc, updated asc, name asc]", SortInfo.parseSortColumns("-created,updated,+name").toString());
	}

	@Test
	public void checkOrderByAcceptsOnlyWhitelistedColumns() {
		// Matching ignores case; any column outside the list fails, and a blank list accepts
		// anything.
		assertTrue(ognl.Test.checkOrderBy("AGE desc, name", "name, age"));
		assertFalse(ognl.Test.checkOrderBy("age, password", "name, age"));
		assertTrue(ognl.Test.checkOrderBy("anything", " "));
		assertFalse(ognl.Test.checkOrderBy("x'y", "name"));
	}
}
