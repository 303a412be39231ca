/*
 * Holds one page of query results: the current page number, page size, total row count, the page
 * count derived from those, the row list and the sort settings. It also renders an HTML paging
 * toolbar from text templates, which the static block loads once from a properties file.
 * Constructors, setPageSize, setRowsCount and resetOffset recompute the page count through
 * refreshPage; setCurPageNo does not. getToolBar works in link mode when no form is set, where
 * each link carries page.curPageNo in its URL. When a form is set it works in form mode, where
 * each link calls a generated script function that rewrites the form's action and submits it.
 */
package org.dormetra.core.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dormetra.core.util.PropertiesHelper;

/**
 * 
 * @className Page
 * @desc 分页排序信息
 *
 *
 */
public final class Page implements SortSetable, Serializable,Iterable {

	private static final long serialVersionUID = 1L;

	public final static int DEFAULT_PAGESIZE = 10;
	
	/**
	 * PAGELIST_MODE values: "list" renders the page numbers as a select box, and any other value
	 * renders links joined by SEPARATOR.
	 */
	public static final String CVS = "cvs";
	public static final String LIST= "list";

	
	//从配置文件中读取的默认标签样式
	public static String TAG_CONFIG_FILE = "page.tag.properties";
	
	/**
	 * 当前页码
	 */
	private Integer curPageNo = 1;
	/**
	 * 指定每页行
	 */
	private Integer pageSize = DEFAULT_PAGESIZE;
	/**
	 * 记录行数
	 */
	private Long rowsCount = 0L;
	/**
	 * 页数，根据pageSize和rowsCount计算得到，用于界面显示使用
	 */
	private Integer pageCount = 0;
	private String action;// 请求地址
	private String form;// form
	/**
	 * Starts as an empty list; setData accepts null, which iterator() handles.
	 */
	private List<?> data = Collections.emptyList();

	private SortInfo.SortInfos sortInfos = new SortInfo.SortInfos();
	private boolean enableToolbar = true;
	private boolean autoCount = true;
	
	/**
	 * Name of the generated script function: "goto_" plus the UUID's 32 hex digits. It is fixed
	 * for the life of the class, so the links from createPageNoStr and the function from
	 * genToolBar always share it.
	 */
	private static final String GOTOPAGENO = new StringBuilder("goto_").append(UUID.randomUUID().toString().replace("-", "")).toString();

	//默认显示模板
	private static String ITEMS_BANNER ="<span class=\"itembanner\">&nbsp;共找到{0}条记录,显示{1}到{2}.&nbsp;</span>";
	/**
	 * {0} is the page count and {1} the current page; in ITEMS_BANNER {0} is the row count and {1}
	 * and {2} are the first and last row numbers.
	 */
	private static String PAGES_BANNER ="<span class=\"pagebanner\">&nbsp;显示第{1}页/共{0}页&nbsp;</span>";
	/**
	 * FULL, FIRST, LAST and ONLYONEPAGE get {0} = the page-number list HTML and {1}..{4} = the
	 * escaped hrefs of the first, previous, next and last pages, in the order getPageHrefs builds
	 * them.
	 */
	private static String FULL = "<span class=\"pagelinks\">[<a href=\"{1}\">首页</a>/<a href=\"{2}\">上一页</a>] {0} [<a href=\"{3}\">下一页</a>/<a href=\"{4}\">末页</a>]</span>";
	private static String FIRST = "<span class=\"pagelinks\">[首页/上一页] {0} [<a href=\"{3}\">下一页</a>/<a href=\"{4}\">末页</a>]</span>";
	private static String LAST = "<span class=\"pagelinks\">[<a href=\"{1}\">首页</a>/<a href=\"{2}\">上一页</a>] {0} [下一页/末页]</span>";
	
	private static String PAGELIST_MODE = CVS;//列表模式cvs,list
	private static String SEPARATOR = ",";//cvs模式下的分割
	
	private static String SELECTED = "<strong>{0}</strong>";//当前页码显示
	/**
	 * {0} is the page number and {1} its escaped href; SELECTED takes only {0}.
	 */
	private static String LINK = "<a href=\"{1}\" title=\"跳转到第{0}页\">{0}</a>";//分页页码显示
	
	/**
	 * {0} is the page count and {1} the option's page number, e.g. "2/5页".
	 */
	private static String LISTTEXT = "{1}/{0}页";//list模式下跳转指定页面
	private static String ONLYONEPAGE = "<span class=\"pagelinks\">{0}</span>";
	/**
	 * Null by default, so an empty result still renders the banners unless a message is
	 * configured.
	 */
	private static String MSG_EMPTY_LIST = null;
	
	/**
	 * Example: with LISTMAX 10 and current page 15 of 40, pages 5 to 25 are listed.
	 */
	private static int LISTMAX = 10;//页码列表，显示当前页码前后各LISTMAX个页码
	static {
		PropertiesHelper ph = new PropertiesHelper();

		// Templates are overridden only when the file loads; each key absent from it keeps the
		// built-in default.
		if (ph.load(TAG_CONFIG_FILE)) {
			
			ITEMS_BANNER = ph.getProperty("paging.banner.items", ITEMS_BANNER);
			PAGES_BANNER = ph.getProperty("paging.banner.pages", PAGES_BANNER);
			FULL = ph.getProperty("paging.banner.full", FULL);
			FIRST = ph.getProperty("paging.banner.first", FIRST);
			LAST = ph.getProperty("paging.banner.last", LAST);
			
			PAGELIST_MODE = ph.getProperty("paging.banner.mode", PAGELIST_MODE);
			SEPARATOR = ph.getProperty("paging.banner.separator",SEPARATOR );
			
			SELECTED = ph.getProperty("paging.banner.selected", SELECTED);
			LINK = ph.getProperty("paging.banner.link", LINK);
			LISTTEXT = ph.getProperty("paging.banner.listtext", LISTTEXT);
			MSG_EMPTY_LIST = ph.getProperty("paging.banner.noitems",MSG_EMPTY_LIST);//没结果时显示的提示信息。。。
			ONLYONEPAGE = ph.getProperty("paging.banner.onepage", ONLYONEPAGE);
			LISTMAX = ph.getInt("paging.banner.listmax", LISTMAX);
		}
		
	}
	
	
	public Page() {

	}

	public Page(int curPageNo) {
		this.curPageNo = curPageNo;
	}

	/**
	 * Converts a zero-based row offset and row limit into a page number; see resetOffset.
	 */
	public Page(int start, int limit) {
		resetOffset(start, limit);
	}

	/**
	 * Uses DEFAULT_PAGESIZE to derive the page count.
	 */
	public Page(long rowsCount, int curPageNo) {
		this.curPageNo = curPageNo;
		this.rowsCount = rowsCount;
		refreshPage();
	}

	/**
	 * 通过构造函数构造Page.
	 * 
	 * @param curPageNo
	 *            当前第几页
	 * @param pageSize
	 *            每页的记录数.
	 */
	public Page(long rowsCount, int curPageNo, int pageSize, List<?> data) {
		this.curPageNo = curPageNo;
		this.pageSize = pageSize;
		this.rowsCount = rowsCount;
		this.setData(data);
		refreshPage();
	}

	/**
	 * 通过构造函数构造Page.
	 * 
	 * @param curPageNo
	 *            当前第几页
	 * @param pageSize
	 *            每页的记录数.
	 */
	public Page(long rowsCount, int curPageNo, int pageSize) {
		this.curPageNo = curPageNo;
		this.pageSize = pageSize;
		this.rowsCount = rowsCount;
		refreshPage();
	}

	/**
	 * A non-positive limit keeps the current page size. Example: start 25 with limit 10 gives page
	 * 25/10+1 = 3.
	 */
	public Page resetOffset(int start, int limit) {
		if (limit > 0) {
			pageSize = limit;
		}
		curPageNo = start / pageSize + 1;
		return this.refreshPage();
	}

	/**
	 * Package-private; PageFactory sets action and form, and these two fields decide the toolbar
	 * mode and URLs.
	 */
	Page setAction(String action) {
		this.action = action;
		return this;
	}

	Page setForm(String form) {
		this.form = form;
		return this;
	}

	/**
	 * 获得当前页的页号,序号从1开始.
	 */
	public int getCurPageNo() {
		return this.curPageNo;
	}

	/**
	 * 获得指定每页的记录数量.
	 */
	public int getPageSize() {
		return this.pageSize;
	}

	/**
	 * 获得总记录数.
	 */
	public long getRowsCount() {
		return rowsCount;
	}

	/**
	 * 根据pageSize与totalCount计算总页数.
	 */
	public int getPageCount() {
		return pageCount;
	}
	
	public int first()
	{
		return 1;
	}

	/**
	 * 获得最后一页的页号,序号从1开始.
	 */
	public int last() {
		return this.getPageCount();
	}

	public int previous() {
		// Clamps at 1, so previous() on page 1 is 1.
		return this.curPageNo - 1 < 1 ? 1 : this.curPageNo - 1;
	}

	public int next() {
		// Clamps at the page count; with no rows the count is 0, so next() returns 0.
		return this.curPageNo + 1 > this.getPageCount() ? this.getPageCount()
				: this.curPageNo + 1;
	}

	/**
	 * 设置当前页的页号,序号从1开始.
	 */
	public Page setCurPageNo(int curPageNo) {
		// Neither clamps to the page count nor refreshes it; an out-of-range page only shows up in
		// the toolbar choice and the row numbers.
		this.curPageNo = curPageNo;
		return this;
	}

	/**
	 * 设置每页的记录数量.
	 */
	public Page setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
		return this.refreshPage();
	}

	/**
	 * 设置记录总数同时设置总页数.
	 */
	public Page setRowsCount(Long rowsCount) {
		this.rowsCount = rowsCount;
		return this.refreshPage();
	}

	/**
	 * 取该页第一条数据的位置序号,序号从0开始.
	 */
	public int startRow() {
		// Zero-based offset for queries. Example: size 10, page 3 gives firstRow 21, so 20.
		return (int) this.firstRow() - 1;
	}

	private long firstRow() {
		long r = (pageSize * (curPageNo - 1) + 1L);
		// Page numbers of 0 or below map to row 1.
		if (r < 1)
			r = 1;
		return r;
	}

	/**
	 * 取该页最后一条数据的位置序号,序号从1开始.
	 */
	private long lastRow() {
		long r = firstRow() + this.getPageSize() - 1;
		// Capped at the row count. Example: 25 rows, size 10, page 3 gives min(30, 25) = 25; with
		// 0 rows it is 0.
		return r > this.getRowsCount() ? this.getRowsCount() : r;
	}

	/**
	 * 取该页数据.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getData() {
		// Unchecked: the caller chooses T, and a wrong choice fails only when an element is used.
		return (List<T>) data;
	}

	/**
	 * 设置该页数据.
	 */
	public Page setData(List<?> data) {
		this.data = data;
		return this;
	}

	/**
	 * 根据pageSize与rowsCount计算总页数.
	 */
	private Page refreshPage() {
		// Ceiling division, which requires a non-zero pageSize. Example: 25 rows / 10 = 2,
		// remainder 5, so 3 pages; 0 rows give 0 pages.
		pageCount = (int) (rowsCount / pageSize);
		if (rowsCount % pageSize != 0)
			pageCount += 1;
		
		return this;
	}
	
	private String createPageNoStr(String no,String url)
	{
		boolean hrefMode= StringUtils.isBlank(form);// getHref方式
		// Example in link mode: url "list.do?" and no "3" give "list.do?page.curPageNo=3". In form
		// mode no may be a script expression, as in the select box.
		return hrefMode?new StringBuilder(url).append("page.curPageNo=").append(no).toString() 
				: new StringBuilder("javascript:").append(GOTOPAGENO).append("(").append(no).append(")").toString();
	}
	private String getPageUrl() {
		
		StringBuffer sb = new StringBuffer();
		// In form mode the action, or "?", is returned as is, because form mode never uses it in
		// links.
		String url=StringUtils.isBlank(action) ? "?" : action;
		sb.append(url);
		// In link mode, adds ? to an action without a query part, and & to one whose query part
		// does not end in "?". Example: "list.do" becomes "list.do?", "list.do?a=1" "list.do?a=1&".
		if (StringUtils.isBlank(form) && !url.endsWith("?")) {
			sb.append(url.indexOf("?") >= 0 ? "&" : "?");
		}
		return sb.toString();
	}
	private String getPageHref(String no) {
		return createPageNoStr(no, getPageUrl());
	}
	private String[] getPageHrefs() {
		
		// Slot 0 is a placeholder that genBanners fills with the page list HTML; slots 1-4 are
		// HTML-escaped because they go into href attributes.
		String url = getPageUrl();
		
		List<String> list=new ArrayList<String>();
		list.add("");
		list.add(StringEscapeUtils.escapeHtml(createPageNoStr(String.valueOf(first()), url)));
		list.add(StringEscapeUtils.escapeHtml(createPageNoStr(String.valueOf(previous()), url)));
		list.add(StringEscapeUtils.escapeHtml(createPageNoStr(String.valueOf(next()), url)));
		list.add(StringEscapeUtils.escapeHtml(createPageNoStr(String.valueOf(last()), url)));
		
		return list.toArray(new String[list.size()]);
	}

	boolean hasForm() {
		return StringUtils.isNotBlank(form);
	}

	private String getPageListHtml() {
		StringBuffer sb = new StringBuffer();

		if (LIST.equalsIgnoreCase(PAGELIST_MODE)) {
			if (this.hasForm()) {
				// Form mode passes the selected option's value straight to the generated function.
				sb.append("<select onChange=\"" + StringEscapeUtils.escapeHtml(this.getPageHref("this.options[this.selectedIndex].value")) + ";\">");
			} else {
				// location='?page.curPageNo=' + this.options[this.selectedIndex].value;
				sb
						.append("<select onChange=\"location='"+StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(this.getPageHref("")))+"' + this.options[this.selectedIndex].value;\">");
			}
		}

		// Window of LISTMAX pages on each side of the current one, clipped to 1 and the page
		// count; with 0 pages end is 0 and the loop adds nothing.
		int begin=this.getCurPageNo()>LISTMAX?this.getCurPageNo()-LISTMAX:1;
		int end=this.getPageCount()-this.getCurPageNo()>LISTMAX?this.getCurPageNo()+LISTMAX:this.getPageCount();
		
		for (int i = begin; i <= end; i++) {
			if (LIST.equalsIgnoreCase(PAGELIST_MODE)) {
				sb.append("<option value='" + i + "'" + (i == this.getCurPageNo() ? " selected" : "") + ">");
				sb.append(formatString(LISTTEXT, String
						.valueOf(this.getPageCount()), String.valueOf(i)));
				sb.append("</option>");

			} else {
				// In link mode sb is empty before the first entry, so the separator goes only
				// between entries.
				if (sb.length() > 0) {
					sb.append(SEPARATOR);
				}

				String s = StringEscapeUtils.escapeHtml(this.getPageHref(String.valueOf(i)));

				// The current page is shown through SELECTED without a link.
				sb.append(i == this.getCurPageNo() ? formatString(SELECTED, String
						.valueOf(i)) : formatString(LINK, String.valueOf(i), s));

			}
		}
		if (LIST.equalsIgnoreCase(PAGELIST_MODE)) {
			sb.append("</select>");
		}

		return sb.toString();
	}

	private static String formatString(String s, String... args) {
		// Replaces every literal "{i}" with args[i] in order; placeholders with no argument stay.
		// Example: ("{1}/{0}页", "5", "2") gives "2/5页".
		for (int i = 0; i < args.length; i++)
			s = s.replace("{" + i + "}", args[i]);
		return s;
	}

	static String formatActionUrl(String myaction)
	{
		//url 以?或&结尾，之后追加page.curPageNo=
		String url = StringUtils.isBlank(myaction) ? "?" : myaction.trim();
		// Examples: "list.do" becomes "list.do?", "list.do?a=1" becomes "list.do?a=1&", and
		// "list.do?a=1&" stays unchanged.
		if (! url.endsWith("?") && !url.endsWith("&")) {
			if (url.indexOf("?") >= 0) {
				url += "&";
			} else {
				url += "?";
			}
		}
		return url;
	}
	public String genToolBar(String myaction, String myform) { 
		
		// The URL is script-escaped and then closed with "page.curPageNo=' + d;", so the generated
		// line reads g.action='<url>page.curPageNo=' + d;.
		myaction=StringEscapeUtils.escapeJavaScript(formatActionUrl(myaction));
		
		// page.curPageNo=' + d;
		myaction+="page.curPageNo=' + d;";
		StringBuffer sb = new StringBuffer();
		//分页js，使用form提交
		sb.append("\n<script type='text/javascript'>");
		sb.append("function " + GOTOPAGENO + "(d){");
		// The function accepts only 1 to 20 digits; it returns false for other input or when no
		// element is found.
		sb.append("var a=/^[0-9]{1,20}$/;");
		sb.append("if(!a.exec(d)){");
		sb.append("return false;");
		sb.append("}else{");
		sb.append("var h='" + StringEscapeUtils.escapeJavaScript(myform));
		// Looks the form up by id first, then takes the first element with that name; var g is
		// function-scoped in script, so the check after the else block still sees it.
		sb.append("';var g=document.getElementById(h);if(!g){var c=document.getElementsByName(h);if(c&&c.length>0){g=c[0];}}}");
		sb.append("if(g){g.action='" + myaction);
		sb.append("g.submit();");
		sb.append("return true;}");
		sb.append("return false;}");
		sb.append("</script>\n");
		
		sb.append(genBanners());
		return sb.toString();
	}
	
	public String genToolBar(String url) {
		// The argument is ignored; the hrefs come from the action field.
		return genBanners();
	}

	/** The items banner, the link block and the pages banner, or only the empty-list message. */
	private String genBanners() {
		
		StringBuffer sb = new StringBuffer();
		String[] urls=this.getPageHrefs();
		// Hrefs and list are built before the empty-list check, so the message path still computes
		// them.
		urls[0]=this.getPageListHtml();
		
		//count==0 且配置了提示信息时只显示提示信息
		if (this.getRowsCount()==0&&StringUtils.isNotBlank(MSG_EMPTY_LIST))
			return MSG_EMPTY_LIST;
			
		sb.append(formatString(ITEMS_BANNER, String.valueOf(getRowsCount()), String
				.valueOf(firstRow()), String.valueOf(lastRow())));
		
		// One page gives ONLYONEPAGE and page 1 gives FIRST; a middle page gives FULL and the last
		// page gives LAST. A page count of 0, or a current page outside 1..count, adds no link
		// block.
		if (this.getPageCount()==1)
		{
			sb.append(formatString(ONLYONEPAGE,urls));
		}else if (this.getPageCount() > 1) {
			if (this.getCurPageNo() == 1) {
				sb.append(formatString(FIRST,urls));
			} else if (this.getCurPageNo() > 1 && this.getCurPageNo() < this.getPageCount()) {
				sb.append(formatString(FULL,urls));
			} else if (this.getCurPageNo() == this.getPageCount()) {
				sb.append(formatString(LAST,urls));
			}
			
		}
		sb.append(formatString(PAGES_BANNER, String
				.valueOf(this.getPageCount()), String.valueOf(this.getCurPageNo())));

		return sb.toString();
	}

	public String getToolBar() {
		// Returns null when the toolbar is disabled; otherwise it renders in link mode without a
		// form and in form mode, with the script, when one is set.
		if (!hasEnableToolbar())
			return null;
		if (!hasForm())
			return genToolBar(action);
		else
			return genToolBar(action, form);
	}

	public boolean autoCount() {
		return autoCount;
	}

	public Page setAutoCount(boolean autoCount) {
		this.autoCount = autoCount;
		return this;
	}

	public boolean hasEnableToolbar() {
		return enableToolbar;
	}

	public void enableToolbar(boolean enableToolbar) {
		this.enableToolbar = enableToolbar;
	}

	/**
	 * 使用排序字段字符串设置SortInfo列表
	 * @param sortInfos 字段用逗号分隔;升序为+或空，降序为-；例：开始时间倒序，结束时间，用户名量排序：-SPLCIP_BEG_DATE,SPLCIP_END_DATE,+ARC_FILE_NAME
	 */
	public Page setSortInfos(String sortInfos) {
		// Replaces the list inside the existing SortInfos object, so a Page filled by cloneFrom
		// that shares this object sees the change too.
		this.getSortInfos().setSortInfoList(SortInfo.parseSortColumns(sortInfos));
		return this;
	}

	@Override
	public SortInfo.SortInfos getSortInfos() {
		return sortInfos;
	}

	public Page setSortInfos(SortInfo.SortInfos sortInfos) {
		this.sortInfos = sortInfos;
		return this;
	}
	
	@Override
	public boolean sortSetted()
	{
		// Null and empty sort settings both count as not set.
		if (sortInfos==null||sortInfos.isEmpty())
			return false;
		return true;
	}

	@Override
	public Iterator iterator() {
		return data == null ? Collections.emptyList().iterator() : data.iterator();
	}

	public Page cloneFrom(Page page) {
		// Copies references: the data list and the SortInfos object are shared with the source
		// afterwards.
		this.action = page.action;
		this.curPageNo = page.curPageNo;
		this.form = page.form;
		this.sortInfos = page.sortInfos;
		this.pageCount = page.pageCount;
		this.pageSize = page.pageSize;
		this.rowsCount = page.rowsCount;
		this.autoCount = page.autoCount;
		this.data = page.data;
		this.enableToolbar = page.enableToolbar;
		return this;
	}
	

	@Override
	public String toString() {
		return new StringBuilder().append("Page [curPageNo=")
				.append(curPageNo).append(", pageSize=").append(pageSize)
				.append(", rowsCount=").append(rowsCount).append(
						", pageCount=").append(pageCount).append(", action=")
				.append(action).append(", form=").append(form).append(
						", data=").append(data).append(", sortInfos=").append(
						sortInfos).append(", enableToolbar=").append(
						enableToolbar).append(", autoCount=")
				.append(autoCount).append("]").toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		// 1231 and 1237 are the hash values Boolean uses for true and false; equals below compares
		// the same fields.
		result = prime * result + (autoCount ? 1231 : 1237);
		result = prime * result
				+ ((curPageNo == null) ? 0 : curPageNo.hashCode());
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + (enableToolbar ? 1231 : 1237);
		result = prime * result + ((form == null) ? 0 : form.hashCode());
		result = prime * result
				+ ((pageCount == null) ? 0 : pageCount.hashCode());
		result = prime * result
				+ ((pageSize == null) ? 0 : pageSize.hashCode());
		result = prime * result
				+ ((rowsCount == null) ? 0 : rowsCount.hashCode());
		result = prime * result
				+ ((sortInfos == null) ? 0 : sortInfos.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Page other = (Page) obj;
		if (action == null) {
			if (other.action != null)
				return false;
		} else if (!action.equals(other.action))
			return false;
		if (autoCount != other.autoCount)
			return false;
		if (curPageNo == null) {
			if (other.curPageNo != null)
				return false;
		} else if (!curPageNo.equals(other.curPageNo))
			return false;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		if (enableToolbar != other.enableToolbar)
			return false;
		if (form == null) {
			if (other.form != null)
				return false;
		} else if (!form.equals(other.form))
			return false;
		if (pageCount == null) {
			if (other.pageCount != null)
				return false;
		} else if (!pageCount.equals(other.pageCount))
			return false;
		if (pageSize == null) {
			if (other.pageSize != null)
				return false;
		} else if (!pageSize.equals(other.pageSize))
			return false;
		if (rowsCount == null) {
			if (other.rowsCount != null)
				return false;
		} else if (!rowsCount.equals(other.rowsCount))
			return false;
		if (sortInfos == null) {
			if (other.sortInfos != null)
				return false;
		} else if (!sortInfos.equals(other.sortInfos))
			return false;
		return true;
	}	
}
