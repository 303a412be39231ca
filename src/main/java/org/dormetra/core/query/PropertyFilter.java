/*
 * Turns a filter name plus a value into one or more comparison expressions over entity properties.
 * A name may start with a code before its first underscore that sets the comparison and the value
 * type. The rest of the name may join several properties with _OR_, and the two doCreate steps
 * parse all of this. buildFromHttpRequest builds such filters from request parameters and reads a
 * prefix and suffix from pipe-separated parts. getExpressions converts the values to the property
 * type, pairs every property with every value, and caches the result until a setter marks the
 * filter dirty.
 */
package org.dormetra.core.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dormetra.core.util.BeanUtils;
import org.dormetra.core.util.ConvertUtils;
import org.dormetra.core.web.util.ServletUtils;

public class PropertyFilter {
	/**
	 * 多个属性间OR关系的分隔符.
	 */
	public static final String OR_SEPARATOR = "_OR_";

	/**
	 * 操作类型
	 */
	public enum MatchType {
		/**
		 * Each constant carries the operator text that getValue returns. LK and the two null
		 * checks include spaces in that text, and getExpressions gives NL and NN no operand.
		 */
		EQ("="), NE("<>"), LK(" like "), LT("<"), GT(">"), LE("<="), GE(">="), NL(" is null"), NN(" is not null");

		private String op;

		private MatchType(String op) {
			this.op = op;
		}

		public String getValue() {
			return op;
		}
	}

	/**
	 * 属性数据类型
	 */
	public enum PropertyType {
		/**
		 * The one-letter constant named in a filter code picks the class that string values are
		 * converted to, for example S for String or D for Date.
		 */
		S(String.class), I(Integer.class), L(Long.class), N(Double.class), D(Date.class), B(Boolean.class);
		private Class<?> clazz;
		PropertyType(Class<?> clazz) {
			this.clazz = clazz;
		}
		public Class<?> getValue() {
			return clazz;
		}
	}

	private MatchType matchType = MatchType.EQ;
	private MatchMode matchMode = MatchMode.ANYWHERE;
	private boolean ignoreCaseEnabled = false;
	// 比较值
	private Object matchValue = null;
	// 比较数据
	private Class<?> propertyClass = String.class;
	// 比较属性字段
	private String[] propertyNames = null;
	/**
	 * True when the value is a comma-joined list that getPropertyValues must split into several
	 * values.
	 */
	private boolean hasMultiValues = false;
	/**
	 * Set from the second pipe part of a request parameter name; this class only stores it and
	 * leaves its use to callers.
	 */
	private String prefix = "AND";
	private String suffix = "";

	/**
	 * Set by every setter that affects the expressions; it tells getExpressions to rebuild its
	 * cache.
	 */
	private boolean isDirty = false;

	/**
	 * Built lazily by getExpressions and null until its first call.
	 */
	private List<SimpleExpression> expressions = null;

	/**
	 * Uses the property name as given, apart from splitting on _OR_, with no code parsing, so
	 * propertyClass stays String.class; a null matchType is stored as is.
	 */
	public PropertyFilter(String propertyName, Object propertyValue, MatchType matchType) {
		doCreate(propertyName, propertyValue, matchType);
	}

	/**
	 * Parses match and type codes from the name and treats the value as a single value.
	 */
	public PropertyFilter(String filterName, Object value) {
		doCreate(filterName, value, false);
	}

	/**
	 * The varargs array becomes the match value itself and counts as multi-valued only with two or
	 * more elements; a non-null matchType overrides any code parsed from the name.
	 */
	public PropertyFilter(String filterName, MatchType matchType, Object... values) {
		boolean isMultiValues = false;
		if (values != null && values.length > 1) isMultiValues = true;
		doCreate(filterName, values, isMultiValues);
		if (matchType != null) this.matchType = matchType;
	}

	public PropertyFilter(String filterName, String value, boolean isMultiValues) {
		doCreate(filterName, value, isMultiValues);
	}

	/**
	 * Example: "LKS_name_OR_title" has first part "LKS", three letters, so the match code is "LK",
	 * the type is S (String.class) and the property part is "name_OR_title". A one-letter first
	 * part is only a type, two letters only a match code, and longer parts no code, leaving the
	 * whole name as the property. A name with no underscore is tested whole in the same way.
	 */
	private void doCreate(final String filterName, final Object value, final boolean isMultiValues) {
		hasMultiValues = isMultiValues;
		boolean hasMatchTypeCode = false;
		boolean hasPropertyTypeCode = false;
		String matchTypeCode = null;
		String propertyTypeCode = null;
		// 从filter的名字中解析出比较类型与属性类型。
		String firstPart = StringUtils.substringBefore(filterName, "_");
		if (StringUtils.isNotBlank(firstPart)) {
			switch (firstPart.length()) {
				case 1:
					propertyTypeCode = firstPart;
					hasPropertyTypeCode = true;
					break;
				case 2:
					matchTypeCode = firstPart;
					hasMatchTypeCode = true;
					break;
				case 3:
					matchTypeCode = StringUtils.substring(firstPart, 0, (firstPart.length() - 1));
					propertyTypeCode = StringUtils.substring(firstPart, (firstPart.length() - 1), firstPart.length());
					hasMatchTypeCode = true;
					hasPropertyTypeCode = true;
					break;
			}
		}

		try {
			if (hasPropertyTypeCode) {
				// Enum.valueOf throws for an unknown code, and the catch rewraps that exception
				// with the filter name in its message.
				propertyClass = Enum.valueOf(PropertyType.class, propertyTypeCode).getValue();
			} else {
				// Without a type code, a non-array value's own class becomes the property class;
				// array and null values leave the current class.
				if (value != null && !value.getClass().isArray()) {
					propertyClass = value.getClass();
				}
			}
			if (hasMatchTypeCode) {
				matchType = Enum.valueOf(MatchType.class, matchTypeCode);
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("filter名称" + filterName + "没有按规则编写,无法得到属性值类型.", e);
		}
		String sPropertyName = filterName;
		if (hasMatchTypeCode || hasPropertyTypeCode) {
			// Drops the code and its underscore only when a code was recognised.
			sPropertyName = StringUtils.substringAfter(filterName, "_");
		}
		// Passes the field, which now holds the parsed match type or the default EQ.
		doCreate(sPropertyName, value, matchType);
	}

	private void doCreate(String propertyName, Object propertyValue, MatchType matchType) {
		// 拆分属性名
		propertyNames = StringUtils.splitByWholeSeparator(propertyName, PropertyFilter.OR_SEPARATOR);
		this.matchValue = propertyValue;
		this.matchType = matchType;
	}

	/**
	 * 从HttpRequest中创建filter列表,默认Filter属性名前缀为filter.
	 */
	public static List<PropertyFilter> buildFromHttpRequest(final HttpServletRequest request) {
		return buildFromHttpRequest(request, "filter");
	}

	/**
	 * 从HttpRequest中创建filter列表.
	 */
	public static List<PropertyFilter> buildFromHttpRequest(final HttpServletRequest request, final String filterPrefix) {
		List<PropertyFilter> filterList = new ArrayList<PropertyFilter>();
		// 从request中获取含属性前缀名的参数,构造去除前缀名后的参数Map.
		Map<String, Object> filterParamMap = ServletUtils.getParametersStartingWith(request, filterPrefix + "_");
		for (Map.Entry<String, Object> entry : filterParamMap.entrySet()) {
			String filterName = entry.getKey();
			Object value = entry.getValue();
			// 如果value值为无内容或空字符串,则忽略.
			if (!(BeanUtils.isBlank(value) || StringUtils.isBlank(filterName))) {
				// 去除前面数字部分
				filterName = filterName.replaceFirst("^[0-9\\s]+", "");
				StringBuffer values = new StringBuffer();
				// Array values are joined with commas and the filter is flagged multi-valued, so
				// getPropertyValues splits them back; an element that itself contains a comma
				// splits into more values.
				if (value.getClass().isArray()) {
					for (Object o : (Object[]) value) {
						if (values.length() > 0) values.append(',');
						values.append(o);
					}
				} else {
					values.append(value);
				}
				// 分拆最后一部分, 解析出prefix|suffix|
				String[] names = filterName.split("\\|");
				if (names.length > 0) {
					filterName = names[0];
				}
				PropertyFilter filter = new PropertyFilter(filterName, values.toString(), value.getClass().isArray());
				if (names.length > 1) {
					filter.setPrefix(names[1]);
				}
				if (names.length > 2) {
					filter.setSuffix(names[2]);
				}
				filterList.add(filter);
			}
		}
		return filterList;
	}

	/**
	 * 获取比较属性字段对应的类型
	 */
	public Class<?> getPropertyClass() {
		return propertyClass;
	}

	/**
	 * 获取比较方式类型.
	 */
	public MatchType getMatchType() {
		return matchType;
	}

	public PropertyFilter setMatchType(MatchType matchType) {
		this.matchType = matchType;
		isDirty = true;
		return this;
	}

	/**
	 * 获取比较值.
	 */
	public Object getMatchValue() {
		return matchValue;
	}

	/**
	 * A String value is converted through ConvertUtils to propertyClass, after splitting on commas
	 * when multi-valued; for example "1,2" with type L gives two Long values. An array value is
	 * returned directly, and any other value, null included, is wrapped in a one-element array.
	 */
	public Object[] getPropertyValues() {
		Object value = getMatchValue();
		if (value instanceof String) {
			String sValue = (String) value;
			if (hasMultiValues()) {
				String[] parts = sValue.split(",");
				Object[] values = new Object[parts.length];
				for (int i = 0; i < parts.length; i++) {
					values[i] = ConvertUtils.convertStringToObject(parts[i], propertyClass);
				}
				return values;
			} else {
				return new Object[]{ConvertUtils.convertStringToObject(sValue, propertyClass)};
			}
		} else {
			if (value != null && value.getClass().isArray()) {
				// Returns the stored array object itself, not a copy.
				return (Object[]) value;
			} else {
				return new Object[]{value};
			}
		}
	}

	/**
	 * Makes one expression per pair of property name and value, so two names and three values give
	 * six. The list is reused until a setter sets isDirty.
	 */
	public List<SimpleExpression> getExpressions() {
		if (expressions == null || isDirty) {
			isDirty = false;
			expressions = new ArrayList<SimpleExpression>();
			Object[] values = getPropertyValues();
			for (String s : getPropertyNames()) {
				for (Object o : values) {
					SimpleExpression e = new SimpleExpression();
					e.setPropertyName(s);
					e.setIgnoreCase(ignoreCaseEnabled);
					// For a non-null value under any type but NL and NN, the operator text and the
					// value are used. An LK string value first passes through the match mode's
					// toMatchString.
					if (o != null && getMatchType() != PropertyFilter.MatchType.NN && getMatchType() != PropertyFilter.MatchType.NL) {
						e.setOp(getMatchType().getValue());
						if ((matchType == MatchType.LK) && (o instanceof String)) {
							o = getMatchMode().toMatchString((String) o);
						}
						e.setValue(o);
					} else {
						// NL and NN always use their own operator. A null value under any other
						// type becomes an "IS NULL" test, and both cases carry an empty string as
						// the value.
						if (getMatchType() == PropertyFilter.MatchType.NN || getMatchType() == PropertyFilter.MatchType.NL) {
							e.setOp(getMatchType().getValue());
						} else {
							e.setOp("IS NULL");
						}
						e.setValue("");
					}
					expressions.add(e);
				}
			}
		}
		return expressions;
	}

	public String[] getPropertyNames() {
		return propertyNames;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for an index beyond the split names.
	 */
	public String getPropertyNames(int index) {
		return propertyNames[index];
	}

	public PropertyFilter setPropertyNames(int index, String name) {
		// Changes the stored name array in place.
		propertyNames[index] = name;
		isDirty = true;
		return this;
	}

	public String getPropertyName() {
		// Returns only the first of several OR-joined names; QueryParameter finds and removes
		// filters by this name.
		return propertyNames[0];
	}

	public boolean hasMultiProperties() {
		return propertyNames.length > 1;
	}

	public boolean hasMultiValues() {
		return hasMultiValues;
	}

	public boolean isIgnoreCaseEnabled() {
		return ignoreCaseEnabled;
	}

	public PropertyFilter setIgnoreCaseEnabled(boolean ignoreCaseEnabled) {
		this.ignoreCaseEnabled = ignoreCaseEnabled;
		isDirty = true;
		return this;
	}

	public PropertyFilter enableLike(MatchMode matchMode) {
		isDirty = true;
		// Switches to LK whatever match type the filter was built with.
		this.matchType = MatchType.LK;
		setMatchMode(matchMode);
		return this;
	}

	public PropertyFilter enableLike() {
		return enableLike(MatchMode.ANYWHERE);
	}
	
	public MatchMode getMatchMode() {
		return matchMode;
	}

	public PropertyFilter setMatchMode(MatchMode matchMode) {
		this.matchMode = matchMode;
		isDirty = true;
		return this;
	}

	public String getSuffix() {
		return suffix;
	}

	public PropertyFilter setSuffix(String suffix) {
		this.suffix = suffix;
		isDirty = true;
		return this;
	}

	public String getPrefix() {
		return prefix;
	}

	public PropertyFilter setPrefix(String prefix) {
		this.prefix = prefix;
		isDirty = true;
		return this;
	}


	/**
	 * An inner, non-static class, so each instance is bound to a PropertyFilter. getExpressions
	 * fills each one with a name, an operator text, a value and a case flag.
	 */
	public class SimpleExpression {
		private String propertyName;
		private Object value;
		private boolean ignoreCase;
		private String op;

		public String getPropertyName() {
			return propertyName;
		}

		public void setPropertyName(String propertyName) {
			this.propertyName = propertyName;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public boolean isIgnoreCase() {
			return ignoreCase;
		}

		public void setIgnoreCase(boolean ignoreCase) {
			this.ignoreCase = ignoreCase;
		}

		public String getOp() {
			return op;
		}

		public void setOp(String op) {
			this.op = op;
		}
	}

	@Override
	public String toString() {
		return "PropertyFilter [matchType=" + matchType + ", matchMode="
				+ matchMode + ", ignoreCaseEnabled=" + ignoreCaseEnabled
				+ ", matchValue=" + matchValue + ", propertyClass="
				+ propertyClass + ", propertyNames="
				+ Arrays.toString(propertyNames) + ", hasMultiValues="
				+ hasMultiValues + ", prefix=" + prefix + ", suffix=" + suffix
				+ ", isDirty=" + isDirty + ", expressions=" + expressions + "]";
	}

	@Override
	public int hashCode() {
		// Covers the same fields as equals but leaves out the dirty flag and the expression cache,
		// so rebuilding the cache never changes the hash or equality. 1231 and 1237 are the values
		// Boolean.hashCode uses.
		final int prime = 31;
		int result = 1;
		result = prime * result + (hasMultiValues ? 1231 : 1237);
		result = prime * result + (ignoreCaseEnabled ? 1231 : 1237);
		result = prime * result
				+ ((matchMode == null) ? 0 : matchMode.hashCode());
		result = prime * result
				+ ((matchType == null) ? 0 : matchType.hashCode());
		result = prime * result
				+ ((matchValue == null) ? 0 : matchValue.hashCode());
		result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
		result = prime * result
				+ ((propertyClass == null) ? 0 : propertyClass.hashCode());
		result = prime * result + Arrays.hashCode(propertyNames);
		result = prime * result + ((suffix == null) ? 0 : suffix.hashCode());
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
		PropertyFilter other = (PropertyFilter) obj;
		if (hasMultiValues != other.hasMultiValues)
			return false;
		if (ignoreCaseEnabled != other.ignoreCaseEnabled)
			return false;
		if (matchMode == null) {
			if (other.matchMode != null)
				return false;
		} else if (!matchMode.equals(other.matchMode))
			return false;
		if (matchType != other.matchType)
			return false;
		// An array match value is compared by reference, since arrays inherit Object.equals.
		if (matchValue == null) {
			if (other.matchValue != null)
				return false;
		} else if (!matchValue.equals(other.matchValue))
			return false;
		if (prefix == null) {
			if (other.prefix != null)
				return false;
		} else if (!prefix.equals(other.prefix))
			return false;
		if (propertyClass == null) {
			if (other.propertyClass != null)
				return false;
		} else if (!propertyClass.equals(other.propertyClass))
			return false;
		if (!Arrays.equals(propertyNames, other.propertyNames))
			return false;
		if (suffix == null) {
			if (other.suffix != null)
				return false;
		} else if (!suffix.equals(other.suffix))
			return false;
		return true;
	}

}
