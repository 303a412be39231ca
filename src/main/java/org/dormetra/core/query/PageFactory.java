/*
 * Static helpers that build Page objects, either by delegating to its constructors or by chaining
 * its setters. bindPage copies page.* request parameters into an existing Page and builds the
 * action URL its toolbar uses. That URL is the formatted page.action plus a query string that
 * ServletUtils merges from the request.
 */
package org.dormetra.core.query;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dormetra.core.web.util.ServletUtils;

/**
 * 	
 * @className PageFactory
 * @desc 分页造型工厂
 *
 *
 */
public class PageFactory {

	public static Page buildPage() {
		return new Page();
	}

	public static Page buildPage(int curPageNo) {
		return new Page(curPageNo);
	}

	public static Page buildPage(int start, int limit) {
		return new Page(start, limit);
	}

	public static Page buildPage(long rowsCount, int curPageNo) {
		return new Page(rowsCount, curPageNo);
	}

	//分页jsp
	public static Page buildPage(String form, String action) {
		// Sets only form and action; the page count stays 0 until a row count is set.
		return buildPage().setForm(form).setAction(action);
	}
	
	public static Page buildPage(long rowsCount, int curPageNo, Integer pageSize, List<?> data) {
		return new Page(rowsCount, curPageNo, pageSize, data);
	}
	
	//分页jsp
	public static Page buildPage(long rowsCount,String form, List<?> data) {
		return buildPage().setForm(form).setRowsCount(rowsCount).setData(data);
	}
	
	//数据展示
	public static Page buildPage(long rowsCount, List<?> data) {
		return buildPage().setRowsCount(rowsCount).setData(data);
	}

	public static Page buildPage(long rowsCount, int curPageNo, int pageSize) {
		return new Page(rowsCount, curPageNo, pageSize);
	}

	/*
	 * {@link page.curPageNo=1&page.pageSize=18&page.sortColumns=}
	 */
	public static Page bindPage(Page page,HttpServletRequest request) {
		return bindPage(page, request, null);
	}

	public static Page bindPage(Page page, HttpServletRequest request,String defaultSortColumns) {
		// Passing the page's own size keeps it when page.pageSize is absent.
		return bindPage(page, request, defaultSortColumns, page.getPageSize());
	}
	
	public static boolean isValidPage(Page page)
	{		
		// Rejects null pages, non-positive sizes and negative start rows.
		if (page==null||page.startRow()<0 || page.getPageSize()<=0)
			return false;
		
		return true;
	}

	/**
	 * @param defaultSortColumns
	 *            排序字段用逗号分隔;升序为+或空，降序为-；例：开始时间倒序，结束时间，用户名量排序：-SPLCIP_BEG_DATE,SPLCIP_END_DATE,+ARC_FILE_NAME
	 */
	public static Page bindPage(Page page, HttpServletRequest request,String defaultSortColumns, int defaultPageSize) {

		// Collects the parameter names that are not carried into the query string; page.curPageNo
		// is first because each toolbar link appends its own.
		List<String> list=new ArrayList<String>();
		list.add("page.curPageNo");
		
		int pageSize = ServletUtils.getIntParameter(request, "page.pageSize", defaultPageSize);
		// A missing page.pageSize gives defaultPageSize; a non-positive size leaves the page's size unchanged.
		if (pageSize > 0)
		{
			page.setPageSize(pageSize);
			list.add("page.pageSize");
		}

		// A missing page number defaults to 1 and is not checked against the page count.
		int curPageNo = ServletUtils.getIntParameter(request, "page.curPageNo", 1);
		page.setCurPageNo(curPageNo);

		String sortColumns = ServletUtils.getStringParameter(request, "page.sortColumns",
				null);
		if (sortColumns != null) {
			page.setSortInfos(sortColumns);
			list.add("page.sortColumns");
		} else {
			// defaultSortColumns may be null when the shorter overloads are used.
			page.setSortInfos(defaultSortColumns);
		}
		
		String action=ServletUtils.getStringParameter(request, "page.action", null);
		// page.action is only excluded from the query string; its value becomes the URL base, and
		// a blank one becomes "?".
		if (action!=null)
			list.add("page.action");
		
		String form=ServletUtils.getStringParameter(request, "page.form", null);
		if (form!=null){
			list.add("page.form");
			page.setForm(form);
		}
		String[] noParams=list.toArray(new String[list.size()]);
		String queryString=null;
		if (page.hasForm())//分页只需地址附加参数。
			queryString= ServletUtils.mergeParamsAsURI("page.", request, noParams);
		else//链接需在地址中附加参数信息
		{
			// Link mode passes only page.curPageNo, list.get(0), as the name to leave out.
			queryString= ServletUtils.mergeParamsAsURI(request,list.get(0));
		}

		return page.setAction(new StringBuilder(Page.formatActionUrl(action))
		.append(queryString).toString());
	}
}
