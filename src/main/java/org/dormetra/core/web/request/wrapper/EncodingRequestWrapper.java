/*
 * Decodes, at construction and in place, each String[] parameter value that EncodeUtils reports as
 * URL-encoded, using the request's character encoding, and returns that same map from
 * getParameterMap.
 */
package org.dormetra.core.web.request.wrapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.dormetra.core.util.EncodeUtils;

/**
 * 对url参数编码进行解码处理
 */
public class EncodingRequestWrapper extends HttpServletRequestWrapper {

	Map parameterMap;

	public EncodingRequestWrapper(HttpServletRequest request) {
		super(request);
		String encode = super.getCharacterEncoding();
		parameterMap = super.getParameterMap();
		for (Object o : parameterMap.values()) {
			if (o instanceof String[]) {
				String[] values = (String[]) o;
				for (int i = 0; i < values.length; i++) {
					String value = values[i];
					// Only values that pass this check are replaced; all others keep their
					// original text.
					if (EncodeUtils.isUrlEncode(value, encode)) {
						values[i] = EncodeUtils.urlDecode(value, encode);
					}
				}
			}
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Map getParameterMap() {
		return parameterMap;
	}

}
