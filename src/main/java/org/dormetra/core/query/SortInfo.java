/*
 * Holds sort columns as a name plus a direction, parsed from a comma-separated string with
 * optional +/- signs or asc/desc words. SortInfos keeps the ordered list that QueryParameter
 * exposes. Its toString writes "name asc" or "name desc" for each column, joined by commas, which
 * is the form parseSortColumns reads back.
 */
package org.dormetra.core.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 排序字段：用于存放作为排序条件的字段名和排序方式
 */
public class SortInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 升序. */
	public static final String ASC = "asc";

	/** 降序. */
	public static final String DESC = "desc";

	private String propertyName;
	private boolean ascending = true;

	@Override
	public String toString() {
		return propertyName + ' ' + getOrderBy();
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getOrderBy() {
		return this.ascending ? ASC : DESC;
	}

	public void setOrderBy(String orderBy) {
		// Only "desc", in any letter case, gives descending; null, "asc" or any other text gives
		// ascending.
		this.ascending = !StringUtils.equalsIgnoreCase(DESC, orderBy);
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * Example: "-age, name desc,+id" gives age descending, name descending and id ascending.
	 * Entries that are blank or contain a single quote or a backslash are skipped, and blank input
	 * gives an empty list.
	 */
	public static List<SortInfo> parseSortColumns(String orderBy) {
		List<SortInfo> list = new ArrayList<SortInfo>();
		if (StringUtils.isBlank(orderBy))
			return list;
		String[] orderBys = orderBy.trim().split(",");
		for (String s : orderBys) {
			if (StringUtils.isBlank(s))
				continue;
			if (s.indexOf("'") >= 0 || s.indexOf("\\") >= 0)
				continue;
			// Splits on single spaces, and any second token overrides the sign, so "-age asc" is
			// ascending. "name  desc", with two spaces, has an empty second token and so comes out
			// ascending.
			String[] nameAndOrder = s.trim().split(" ");
			SortInfo si = new SortInfo();
			if (nameAndOrder.length > 0) {
				si.setPropertyName(nameAndOrder[0].replaceFirst("^[+-]", ""));
				si.setAscending(!nameAndOrder[0].startsWith("-"));
			}
			if (nameAndOrder.length > 1)
				si.setOrderBy(nameAndOrder[1]);
			list.add(si);
		}
		return list;
	}

	public static class SortInfos implements Serializable {

		private static final long serialVersionUID = 1L;

		private List<SortInfo> sortInfoList = new ArrayList<SortInfo>();

		public List<SortInfo> getSortInfoList() {
			return sortInfoList;
		}

		public SortInfos setSortInfoList(List<SortInfo> sortInfoList) {
			this.sortInfoList = sortInfoList;
			return this;
		}

		public SortInfos append(SortInfo si) {
			sortInfoList.add(si);
			return this;
		}

		public SortInfos append(String orders) {
			this.sortInfoList.addAll(SortInfo.parseSortColumns(orders));
			return this;
		}

		public boolean isEmpty() {
			return sortInfoList.isEmpty();

		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			for (SortInfo si : sortInfoList) {
				sb.append(si.toString()).append(",");
			}
			// Drops the trailing comma; an empty list gives "".
			if (sb.toString().endsWith(","))
				sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hashing and equality both go through the list's toString, that is the "name order"
			// texts, because SortInfo itself defines no equals.
			result = prime
					* result
					+ ((sortInfoList == null) ? 0 : sortInfoList.toString()
							.hashCode());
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
			SortInfos other = (SortInfos) obj;
			if (sortInfoList == null) {
				if (other.sortInfoList != null)
					return false;
			} else if (!sortInfoList.toString().equals(
					other.sortInfoList.toString()))
				return false;
			return true;
		}

	}

}
