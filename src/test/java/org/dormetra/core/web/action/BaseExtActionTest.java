/*
 * Checks how the two paging actions bind a Page from request parameters and write it out.
 * BasePageAction reads the page.* parameters, BaseExtAction reads start, limit, sort and dir, and
 * both expose the bound Page through getPage for the render calls that follow.
 */
package org.dormetra.core.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.dormetra.core.query.Page;
import org.junit.Test;

public class BaseExtActionTest extends ActionTestSupport {

	@Test
	public void pageActionBindsPageFromRequestAndRendersIt() throws Exception {
		request.addParameter("page.curPageNo", "3");
		request.addParameter("page.pageSize", "20");
		request.addParameter("page.sortColumns", "name");
		BasePageAction action = new BasePageAction();
		Page page = action.getPage();
		assertEquals(3, page.getCurPageNo());
		assertEquals(20, page.getPageSize());
		// A sort column given without a direction is expected to sort ascending.
		assertEquals("name asc", page.getSortInfos().toString());

		page.setRowsCount(41L).setData(Arrays.asList("x"));
		action.renderJson(page, false);
		String json = response.getContentAsString();
		// 41 rows at 20 per page give a page count of 3.
		assertTrue(json, json.contains("\"curPageNo\":3") && json.contains("\"pageCount\":3") && json.contains("\"data\":[\"x\"]"));

		newResponse();
		action.renderJsonp("cb", page);
		assertTrue(response.getContentAsString().startsWith("cb({"));
		assertEquals("text/javascript", response.getContentType());
	}

	@Test
	public void extActionBindsExtPagingAndRendersResults() throws Exception {
		request.addParameter("start", "40");
		request.addParameter("limit", "20");
		request.addParameter("sort", "age");
		request.addParameter("dir", "DESC");
		BaseExtAction action = new BaseExtAction();
		Page page = action.getPage();
		// Start 40 with limit 20 maps to page 3 (40 / 20 + 1), and the direction DESC is
		// lowercased.
		assertEquals(3, page.getCurPageNo());
		assertEquals(20, page.getPageSize());
		assertEquals("age desc", page.getSortInfos().toString());
		assertFalse(page.hasEnableToolbar());

		page.setRowsCount(41L).setData(Arrays.asList("x"));
		assertEquals(BaseAction.NONE, action.renderExtJson(page));
		// The paged form writes only rowsCount and data, leaving out the other page fields.
		assertEquals("{\"rowsCount\":41,\"data\":[\"x\"]}", response.getContentAsString());

		newResponse();
		action.renderExtJson(true, 2, "ok", Arrays.asList(1));
		String json = response.getContentAsString();
		assertTrue(json, json.contains("\"success\":true") && json.contains("\"flag\":2") && json.contains("\"msg\":\"ok\"") && json.contains("\"data\":[1]"));

		newResponse();
		// Given only the success flag, the output has no flag, msg or data keys.
		action.renderExtJson(false);
		assertEquals("{\"success\":false}", response.getContentAsString());
	}
}
