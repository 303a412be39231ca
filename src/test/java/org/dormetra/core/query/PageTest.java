/*
 * Checks Page's arithmetic (page count, first row, previous and next), turning a row offset into a
 * page number, and PageFactory binding paging state from request parameters. It then checks the
 * toolbar HTML: plain links carrying the other request parameters when no form is named, a script
 * that submits the named form when one is, no link block for an empty result, and null when the
 * toolbar is disabled.
 */
package org.dormetra.core.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class PageTest {

	@Test
	public void computesPagesRowsAndNeighbours() {
		// Page(rows 25, page 3, size 10): ceil(25/10)=3 pages, page 3 starts at row (3-1)*10=20,
		// next stays 3 on the last page; on page 1 previous stays 1. Zero rows give zero pages.
		Page page = new Page(25L, 3, 10);
		assertEquals(3, page.getPageCount());
		assertEquals(20, page.startRow());
		assertEquals(2, page.previous());
		assertEquals(3, page.next());
		page.setCurPageNo(1);
		assertEquals(1, page.previous());
		assertEquals(2, page.next());
		assertEquals(0, new Page(0L, 1, 10).getPageCount());
	}

	@Test
	public void resetOffsetTurnsRowOffsetIntoPage() {
		// Offset 25 at size 10 lands on page 25/10+1=3; resetOffset with size 0 keeps size 10, so
		// offset 40 gives 40/10+1=5.
		Page page = new Page(25, 10);
		assertEquals(3, page.getCurPageNo());
		page.resetOffset(40, 0);
		assertEquals(10, page.getPageSize());
		assertEquals(5, page.getCurPageNo());
	}

	@Test
	public void bindPageReadsRequestAndBuildsLinkToolbar() {
		// page.* parameters set the page; every parameter except curPageNo is carried into the
		// links in the order added, URL-encoded (space as +), joined by &amp;, with curPageNo
		// appended last. At 12 rows and size 5, page 2 shows rows 6 to 10 and the next link goes
		// to page 3.
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("page.curPageNo", "2");
		request.addParameter("page.pageSize", "5");
		request.addParameter("page.sortColumns", "name desc");
		request.addParameter("page.action", "list.do");
		request.addParameter("city", "san jose");

		Page page = PageFactory.bindPage(new Page(), request, "id");
		page.setRowsCount(12L);

		assertEquals(2, page.getCurPageNo());
		assertEquals(5, page.getPageSize());
		assertEquals("name desc", page.getSortInfos().toString());
		String bar = page.getToolBar();
		String link = "list.do?page.pageSize=5&amp;page.sortColumns=name+desc&amp;page.action=list.do&amp;city=san+jose&amp;page.curPageNo=";
		assertTrue(bar, bar.contains("<a href=\"" + link + "1\">首页</a>"));
		assertTrue(bar, bar.contains("<a href=\"" + link + "3\">下一页</a>"));
		assertTrue(bar, bar.contains("<strong>2</strong>,<a href=\"" + link + "3\""));
		assertTrue(bar, bar.contains("共找到12条记录,显示6到10"));
		assertFalse(bar.contains("<script"));
	}

	@Test
	public void linksOnAnActionWithoutQueryPartStartOne() {
		// With no request and an action without a query part, the link query starts with '?' and
		// only curPageNo is added; 30 rows give links to pages 2 and 3.
		String bar = PageFactory.buildPage(null, "list.do").setRowsCount(30L).getToolBar();
		assertTrue(bar, bar.contains("<a href=\"list.do?page.curPageNo=2\">下一页</a>"));
		assertTrue(bar, bar.contains("<a href=\"list.do?page.curPageNo=3\" title="));
	}

	@Test
	public void emptyResultToolbarsHaveNoLinkBlock() {
		// With no rows neither the link form nor the form-submitting form of the toolbar has the
		// pagelinks block.
		Page page = new Page(0L, 1, 10);
		assertFalse(page.genToolBar("list.do").contains("pagelinks"));
		assertFalse(page.genToolBar("list.do", "searchForm").contains("pagelinks"));
	}

	@Test
	public void bindPageWithFormBuildsScriptToolbarAndKeepsDefaultSort() {
		// page.form switches the toolbar to a script whose goto_ function sets the form's action
		// to the page.* parameters plus curPageNo and submits it; the ordinary name parameter is
		// left out, and & is not escaped inside the script. No curPageNo means page 1, and no
		// sortColumns keeps the default "id desc".
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("page.form", "searchForm");
		request.addParameter("page.extra", "1");
		request.addParameter("name", "tom");

		Page page = PageFactory.bindPage(new Page(), request, "id desc");
		page.setRowsCount(30L);

		assertEquals(1, page.getCurPageNo());
		assertEquals("id desc", page.getSortInfos().toString());
		String bar = page.getToolBar();
		assertTrue(bar, bar.startsWith("\n<script type='text/javascript'>function goto_"));
		assertTrue(bar, bar.contains("var h='searchForm'"));
		assertTrue(bar, bar.contains("g.action='?page.extra=1&page.curPageNo=' + d;g.submit();"));
		assertTrue(bar, bar.matches("(?s).*<a href=\"javascript:goto_\\w+\\(2\\)\">下一页</a>.*"));
		// On page 1 the first and previous labels are plain bracketed text rather than links.
		assertTrue(bar, bar.contains("[首页/上一页]"));
		page.enableToolbar(false);
		assertNull(page.getToolBar());
	}
}
