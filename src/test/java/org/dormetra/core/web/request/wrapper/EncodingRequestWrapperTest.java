/*
 * Checks that the wrapper URL-decodes each parameter value in the request's character encoding:
 * GBK when set, and UTF-8 as expected when none is. Plain values, and a trailing "%" that is no
 * valid escape, are left as they are.
 */
package org.dormetra.core.web.request.wrapper;

import static org.junit.Assert.assertArrayEquals;

import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class EncodingRequestWrapperTest {

	@Test
	public void decodesUrlEncodedValuesInTheRequestEncoding() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCharacterEncoding("GBK");
		request.addParameter("q", new String[] { "%D6%D0%CE%C4", "plain", "100%" });
		Map<?, ?> params = new EncodingRequestWrapper(request).getParameterMap();
		assertArrayEquals(new String[] { "中文", "plain", "100%" }, (String[]) params.get("q"));

		request = new MockHttpServletRequest();
		request.addParameter("q", "a%20b%E4%B8%AD");
		assertArrayEquals(new String[] { "a b中" }, (String[]) new EncodingRequestWrapper(request).getParameterMap().get("q"));
	}
}
