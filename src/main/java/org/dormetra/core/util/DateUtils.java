package org.dormetra.core.util;

import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils extends org.apache.commons.lang.time.DateUtils {

	/**
	 * 日期加上指定的秒数
	 */
	public static Date secondOffset(Date date, int seconds) {
		return addSeconds(date, seconds);
	}

	/**
	 * 从 b 到 a 相差的整秒数 (a - b)
	 */
	public static long secondDiff(Date a, Date b) {
		return (a.getTime() - b.getTime()) / 1000L;
	}
}
