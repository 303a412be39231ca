/*
 * Static predicates for emptiness, blankness, numeric values, truth values and sort-column
 * whitelists, most of them delegating to BeanUtils, with each negated form inverting its positive
 * one. The string overload of checkOrderBy parses a sort expression with SortInfo.parseSortColumns
 * and hands the entries to the SortInfos overload, which checks each column through isPass.
 */
package ognl;

import java.util.List;

import org.dormetra.core.query.SortInfo;
import org.dormetra.core.query.SortInfo.SortInfos;
import org.dormetra.core.util.BeanUtils;

public class Test {

	public static boolean isEmpty(Object obj) {
		return BeanUtils.isEmpty(obj);
	}

	public static boolean isNotEmpty(Object obj) {
		return !BeanUtils.isEmpty(obj);
	}

	public static boolean isNotBlank(Object obj) {
		return !BeanUtils.isBlank(obj);
	}
	
	/**
	 * Only a Boolean or a string equal to "true" in any case counts, so "TRUE" gives true while
	 * "yes", the Integer 1 and empty values give false.
	 */
	public static boolean isTrue(Object obj) {
		if (isEmpty(obj)) {
			return false;
		} else if (obj instanceof Boolean) {
			return (Boolean) obj;
		} else if (obj instanceof String) {
			return "true".equalsIgnoreCase((String) obj);
		}
		return false;
	}

	public static boolean isFalse(Object obj) {
		return !isTrue(obj);
	}

	public static boolean isNumberic(Object obj) {
		return BeanUtils.isNumberic(obj);
	}

	public static boolean isNotNumberic(Object obj) {
		return !isNumberic(obj);
	}

	public static boolean checkOrderBy(String orderby, String validSortColumns) {
		List<SortInfo> infos = SortInfo.parseSortColumns(orderby);
		return checkOrderBy(new SortInfos().setSortInfoList(infos), validSortColumns);
	}

	/**
	 * An empty sort list is rejected and a blank whitelist accepts any column. Otherwise every
	 * column must equal an entry, trimmed, ignoring case.
	 */
	public static boolean checkOrderBy(SortInfos sortInfos,
			String validSortColumns) {
		if (sortInfos.isEmpty()) {
			return false;
		}
		if (BeanUtils.isBlank(validSortColumns)) {
			return true;
		}
		// Entries are split on commas and trimmed in isPass, so the whitelist "name, age" accepts
		// a sort on "AGE".
		String[] passColumns = validSortColumns.split(",");
		for (SortInfo info : sortInfos.getSortInfoList()) {
			String columnName = info.getPropertyName();
			if (!isPass(passColumns, info, columnName)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isPass(String[] passColumns, SortInfo info,
			String columnName) {
		for (String column : passColumns) {
			if (column.trim().equalsIgnoreCase(info.getPropertyName())) {
				return true;
			}
		}
		return false;
	}
}
