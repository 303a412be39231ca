package org.dormetra.core.query;

public interface SortSetable {

	/**
	 * @return 排序信息 {@link SortInfo.SortInfos}
	 */
	SortInfo.SortInfos getSortInfos();

	/**
	 * @return 是否已经设置了排序信息
	 */
	boolean sortSetted();
}
