package org.dormetra.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL/HQL 语句工具类
 */
public class SqlUtils {

	private static final Pattern FROM = Pattern.compile("\\bfrom\\b", Pattern.CASE_INSENSITIVE);

	private static final Pattern ORDER_BY = Pattern.compile("\\border\\s+by\\b[^)]*", Pattern.CASE_INSENSITIVE);

	/**
	 * 去除第一个 from 之前的部分 (如 select 子句)
	 */
	public static String removeSelect(String ql) {
		Matcher m = FROM.matcher(ql);
		return m.find() ? ql.substring(m.start()) : ql;
	}

	/**
	 * 去除 order by 子句
	 */
	public static String removeOrders(String ql) {
		return ORDER_BY.matcher(ql).replaceAll("");
	}
}
