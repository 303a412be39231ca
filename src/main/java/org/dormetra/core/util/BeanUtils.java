/*
 * Static helpers for emptiness and number checks on arbitrary objects, and for reflective property
 * copying. isBlank builds on isEmpty, and the two property methods rely on ReflectUtils for field
 * lookup and for turning reflection errors into unchecked exceptions.
 */
package org.dormetra.core.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Bean 工具类
 */
public class BeanUtils {

	/**
	 * null, 空字符串, 空的集合, Map 或数组为空
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String) {
			// Only zero length counts, so a string of spaces is not empty here but is blank in
			// isBlank.
			return ((String) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Covers primitive arrays too, since Array.getLength works on any array type.
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		return false;
	}

	/**
	 * 为空, 或只含空白的字符串, 或每个元素都为空白的数组
	 */
	public static boolean isBlank(Object obj) {
		if (isEmpty(obj)) {
			return true;
		}
		if (obj instanceof String) {
			return StringUtils.isBlank((String) obj);
		}
		// Only object arrays are checked element by element, recursively; e.g. {null, " ", new
		// String[0]} is blank, while a non-empty int[] or a list of blank strings is not.
		if (obj instanceof Object[]) {
			for (Object o : (Object[]) obj) {
				if (!isBlank(o)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 数字, 或可以解析为数字的字符串
	 */
	public static boolean isNumberic(Object obj) {
		if (obj instanceof Number) {
			return true;
		}
		if (obj instanceof String) {
			try {
				// After trimming, BigDecimal accepts forms such as "-1.5" and "1e3"; null is not a
				// String and falls through to false.
				new BigDecimal(((String) obj).trim());
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * 直接设置对象的字段值, 无视 private 修饰符, 也查找父类的字段
	 */
	public static void forceSetProperty(Object object, String fieldName, Object value) throws NoSuchFieldException {
		try {
			// A missing field surfaces as the checked NoSuchFieldException; only access errors are
			// converted to unchecked.
			ReflectUtils.getAccessibleField(object, fieldName).set(object, value);
		} catch (IllegalAccessException e) {
			throw ReflectUtils.convertReflectionExceptionToUnchecked(e);
		}
	}

	/**
	 * 将 orig 中不为 null 的可读属性复制到 dest
	 */
	public static void copyNotNullProperties(Object dest, Object orig) {
		try {
			for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(orig)) {
				String name = pd.getName();
				// Properties with no setter on dest, such as the class property from getClass, are
				// skipped rather than failing.
				if (PropertyUtils.isReadable(orig, name) && PropertyUtils.isWriteable(dest, name)) {
					Object value = PropertyUtils.getProperty(orig, name);
					if (value != null) {
						PropertyUtils.setProperty(dest, name, value);
					}
				}
			}
		} catch (Exception e) {
			throw ReflectUtils.convertReflectionExceptionToUnchecked(e);
		}
	}
}
