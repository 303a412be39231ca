/*
 * Exercises the shared web action base against the request, response and session mocks set up by
 * the test support class, reading each result back from those mocks. The tests cover parameter
 * parsing, result codes with their stored targets, back-path parsing, token and check-code checks,
 * and the render helpers for text, JSON, JSONP and downloads. newResponse is called between
 * renders so each assertion sees only the latest output.
 */
package org.dormetra.core.web.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.opensymphony.xwork2.ActionContext;

public class BaseActionTest extends ActionTestSupport {

	/**
	 * Bean with one non-null and one null property, so the JSON tests can tell whether null values
	 * are written.
	 */
	static class Bean {
		public String getName() {
			return "n";
		}

		public String getEmpty() {
			return null;
		}
	}

	private final BaseAction action = new BaseAction() {
		private static final long serialVersionUID = 1L;
	};

	@Test
	public void readsParametersAndAttributes() {
		request.addParameter("n", "12");
		request.addParameter("l", "9000000000");
		request.addParameter("bad", "x");
		// Non-numeric and absent parameters both come back as 0 rather than throwing; 9000000000
		// exceeds the int range, hence the long getter.
		assertEquals(12, action.getParameterInt("n"));
		assertEquals(9000000000L, action.getParameterLong("l"));
		assertEquals(0, action.getParameterInt("bad"));
		assertEquals(0, action.getParameterLong("missing"));
		// mergedParamNames is expected to join the parameter names in the order they were added,
		// separated by "&".
		assertEquals("n&l&bad", BaseAction.mergedParamNames());

		action.setAttribute("a", 1);
		assertEquals(1, request.getAttribute("a"));
		// The value is read back both through the action and straight from the servlet session, so
		// setSession must write to the real HttpSession.
		action.setSession("s", 2);
		assertEquals(2, action.getSession("s"));
		assertEquals(2, request.getSession().getAttribute("s"));
	}

	@Test
	public void renderResultsAndBackPath() {
		// Each render helper returns its result code and stores the path or URL in target for the
		// result to use.
		assertEquals(BaseAction.CUSTOM, action.render("/a.jsp"));
		assertEquals("/a.jsp", action.getTarget());
		assertEquals(BaseAction.FREEMARKER, action.freemarker("a.ftl"));
		assertEquals("a.ftl", action.getTarget());
		assertEquals(BaseAction.REDIRECT, action.redirect("list.action"));
		assertEquals("list.action", action.getTarget());

		request.addHeader("Referer", "http://host/app/user/list.action?page=2");
		// Called without an argument, redirect goes back to the URL in the Referer header.
		action.redirect();
		assertEquals("http://host/app/user/list.action?page=2", action.getTarget());
		// The default extension comes from the referer's last segment; the expected last action
		// drops the scheme, the host, the /app prefix and the query values.
		assertEquals("action", action.getDefaultExt());
		assertEquals("user/list.action", action.getLastAction());

		action.setBackPath("http://host/app/user/edit?id=1");
		assertEquals("http://host/app/user/edit?id=1", action.getBackPath());
		assertEquals("user/edit?", action.getLastAction());

		// With an empty context path, only the scheme and host are stripped.
		request.setContextPath("");
		action.setBackPath("http://127.0.0.1:18083/list.action?page.curPageNo=2");
		assertEquals("list.action", action.getLastAction());
	}

	@Test
	public void checksTokenAndCheckcode() {
		// No token name parameter is present yet, so the check passes.
		assertTrue(action.validToken());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("struts.token.name", new String[] { "token" });
		params.put("token", new String[] { "abc" });
		ActionContext.getContext().setParameters(params);
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("token", "abc");
		ActionContext.getContext().setSession(session);
		assertTrue(action.validToken());
		// The same token fails on the second call, so a token is accepted once only.
		assertFalse(action.validToken());

		// Before any check code is in the session the check fails; afterwards the comparison
		// ignores case, so "AbC" matches "abc".
		assertFalse(action.validCheckcode("AbC"));
		action.setSession(BaseAction.SESSION_VALID_CHECKCODE, "abc");
		assertTrue(action.validCheckcode("AbC"));
		assertFalse(action.validCheckcode("abd"));
	}

	@Test
	public void writesTextWithTypeEncodingAndNoCacheHeaders() throws Exception {
		// Directives follow the content as "name:value" strings. encoding sets the charset, and
		// no-cache headers are added unless no-cache:false is given. Any other pair, such as
		// X-Test:1, becomes a response header, and UTF-8 is the default charset.
		action.renderText("中文", "encoding:GBK");
		assertEquals("text/plain", response.getContentType());
		assertEquals("GBK", response.getCharacterEncoding());
		assertEquals("中文", response.getContentAsString());
		assertEquals("no-cache", response.getHeader("Pragma"));
		assertEquals("no-cache, no-store, max-age=0", response.getHeader("Cache-Control"));

		newResponse();
		action.renderHtml("<b/>", "no-cache:false", "X-Test:1");
		assertEquals("text/html", response.getContentType());
		assertEquals("UTF-8", response.getCharacterEncoding());
		assertNull(response.getHeader("Pragma"));
		assertEquals("1", response.getHeader("X-Test"));

		newResponse();
		action.renderXml("<a/>");
		assertEquals("text/xml", response.getContentType());
		assertEquals("<a/>", response.getContentAsString());
	}

	@Test
	public void writesJsonAndJsonp() throws Exception {
		// A String argument is written as is; an object is serialised, with null properties
		// included unless false is passed.
		action.renderJson("{\"a\":1}");
		assertEquals("application/x-json", response.getContentType());
		assertEquals("{\"a\":1}", response.getContentAsString());

		newResponse();
		action.renderJson(new Bean());
		assertEquals("{\"name\":\"n\",\"empty\":null}", response.getContentAsString());
		newResponse();
		action.renderJson(new Bean(), false);
		assertEquals("{\"name\":\"n\"}", response.getContentAsString());

		newResponse();
		// The callback name wraps the JSON, and a semicolon ends the call.
		action.renderJsonp("cb", new Bean(), false);
		assertEquals("text/javascript", response.getContentType());
		assertEquals("cb({\"name\":\"n\"});", response.getContentAsString());
	}

	@Test
	public void streamsBytesAndFilesAsAttachments() throws Exception {
		// renderStream returns NONE because it writes the response itself, sending the bytes as an
		// attachment under the given file name.
		assertEquals(BaseAction.NONE, action.renderStream(new byte[] { 1, 2, 3 }, "a.bin", "application/octet-stream"));
		assertEquals("application/octet-stream", response.getContentType());
		assertEquals("attachment;filename=a.bin", response.getHeader("Content-disposition"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, response.getContentAsByteArray());

		File file = File.createTempFile("stream", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("file body".getBytes("UTF-8"));
		out.close();
		newResponse();
		action.renderStream(file.getPath(), "b.txt", "text/plain");
		assertEquals("file body", response.getContentAsString());
		assertEquals("attachment;filename=b.txt", response.getHeader("Content-disposition"));

		// Counts this process's open descriptors through /proc before and after another file
		// render; a stream left open would raise the count, and the check works only where /proc
		// exists.
		int open = new File("/proc/self/fd").list().length;
		action.renderStream(file.getPath(), "b.txt", "text/plain");
		assertEquals("the file is closed", open, new File("/proc/self/fd").list().length);
	}
}
