package org.dormetra.core.web.util;

import java.net.URL;

/**
 * 资源路径工具类
 */
public class WebPathUtils {

	/**
	 * classpath 中资源的 URL, 不存在时为 null
	 */
	public static URL getAbsolutePathByClass(String resource) {
		return WebPathUtils.class.getClassLoader().getResource(resource.replaceFirst("^/", ""));
	}

	/**
	 * 与指定类同目录的资源的 URL, 不存在时为 null
	 */
	public static URL getAbsolutePathByClass(Class<?> clazz, String resource) {
		return clazz.getResource(resource);
	}
}
