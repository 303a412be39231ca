package org.dormetra.core.query;

/**
 * like 查询的匹配方式, toString 与 Hibernate 的 MatchMode 名称一致
 */
public enum MatchMode {
	EXACT {
		public String toMatchString(String pattern) {
			return pattern;
		}
	},
	START {
		public String toMatchString(String pattern) {
			return pattern + '%';
		}
	},
	END {
		public String toMatchString(String pattern) {
			return '%' + pattern;
		}
	},
	ANYWHERE {
		public String toMatchString(String pattern) {
			return '%' + pattern + '%';
		}
	};

	/**
	 * 生成 like 的匹配串
	 */
	public abstract String toMatchString(String pattern);
}
