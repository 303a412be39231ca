/*
 * Abstract Struts 2 action base. It gives subclasses static access to the current request,
 * response, session, servlet context and value stack through ServletActionContext and
 * ActionContext, so those helpers work only while a request is being handled. Result names such as
 * CUSTOM, FREEMARKER and REDIRECT are returned together with the target field, which render,
 * freemarker and redirect set first. The render helpers write text, JSON, JSONP, XML or binary
 * streams straight to the response. They first pass through initResponseHeader, which turns
 * "name:value" strings into an encoding choice, a no-cache switch or ordinary response headers.
 */
package org.dormetra.core.web.action;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.config.DefaultSettings;
import org.apache.struts2.util.TokenHelper;
import org.dormetra.core.util.IOFileUtils;
import org.dormetra.core.web.util.JsonExtUtils;
import org.dormetra.core.web.util.ServletUtils;

@SuppressWarnings("deprecation")
public abstract class BaseAction extends ActionSupport {
    // -- 常量定义 --//

    private static final long serialVersionUID = 1L;

    public static final String INVALID_TOKEN = "invalid.token";

    // 常用struts result名称
    public final static String INDEX = "index";

    public final static String REDIRECT = "redirect";

    public final static String CUSTOM = "custom";
    
    public final static String FREEMARKER = "freemarker";

    public final static String LIST = "list";

    /**
     * Pseudo-header names that initResponseHeader consumes itself instead of sending as real
     * headers.
     */
    protected static String HEADER_ENCODING = "encoding";

    protected static String HEADER_NOCACHE = "no-cache";

    protected static boolean DEFAULT_NOCACHE = true;

    protected static String DEFAULT_ENCODING = "UTF-8";

    // -- 常量定义 --//
    public static final String TEXT_TYPE = "text/plain";

    public static final String JSON_TYPE = "application/x-json";

    public static final String XML_TYPE = "text/xml";

    public static final String HTML_TYPE = "text/html";

    public static final String JS_TYPE = "text/javascript";

    public static final String EXCEL_TYPE = "application/vnd.ms-excel";

    protected final static String DEFAULT_ACTION_EXT = "action";

    /**
     * A random key is generated once per class load, so the session slot for the check code
     * changes on every restart; any code that stores the check code must use this same constant.
     */
    protected final static String SESSION_VALID_CHECKCODE = UUID.randomUUID().toString();

    /**
     * Random session key for the stored back path, with the same per-class-load lifetime as the
     * check-code key.
     */
    protected final static String BACKPATH_SESSIONKEY = UUID.randomUUID().toString();

    // -- 字段定义 --//
    private String message;

    private String title;

    /**
     * Set by render, freemarker and redirect alongside the result name they return, and exposed
     * through the public getTarget.
     */
    private String target;
    
    private Log logger;

    // -- 日志定义 --//
    protected Log getLogger() {
        // Created lazily and named after the concrete subclass, not BaseAction.
        if (logger == null) logger = LogFactory.getLog(this.getClass());
        return logger;
    }

    // -- 基本页面方法定义 --//
    public String getBackPath() {
        // A back path stored in the session takes priority; otherwise the Referer header is used,
        // which can be null.
        String s = (String) getSession(BACKPATH_SESSIONKEY);
        if (s == null) s = refererURL();
        return s;
    }
    
    /**
     * 验证token
     * @return
     */
    public boolean validToken() {
        // When TokenHelper finds no token name the check passes; only a token that is present but
        // invalid returns false.
        if (TokenHelper.getTokenName() != null && !TokenHelper.validToken()) {
            return false;
        }

        return true;
    }

    protected String refererURL() {
        return getRequest().getHeader("Referer");
    }

    protected void setBackPath(String path) {
        setSession(BACKPATH_SESSIONKEY, path);
    }

    protected String getExtension() {
        try {
            // Any failure reading the Struts setting falls back to "action".
            return DefaultSettings.get("struts.action.extension");
        } catch (Exception e) {
            return DEFAULT_ACTION_EXT;
        }
    }

    public String getDefaultExt() {
        // The setting can be a comma-separated list; for "action,do" the first entry, "action", is
        // used.
        String[] sa = getExtension().split(",");
        return sa.length > 0 ? sa[0] : DEFAULT_ACTION_EXT;
    }

    protected String getLastAction() {
        String contextPath = getRequest().getContextPath();

        String backURI = getBackPath();
        if (StringUtils.isBlank(backURI)) return null;

        // 从context path后开始寻找上一个动作，先找.action 如果找不到再找?
        String searchKey = getDefaultExt();
        int start = backURI.indexOf(contextPath + "/", backURI.indexOf("://") < 0 ? 0 : backURI.indexOf("://") + 3) + contextPath.length() + 1;
        int k = backURI.indexOf(searchKey);
        if (k < 0) {
            // Without the extension, the result ends just after the first "?", so
            // ".../app/user/list?x=1" gives "user/list?".
            searchKey = "?";
            k = backURI.indexOf(searchKey);
            // With neither the extension nor "?" present, everything after the context path is
            // returned.
            if (k < 0) return backURI.substring(start);

            int end = k + searchKey.length();

            return backURI.substring(start, end);
        }

        // The extension is kept in the result; the example URI gives "user/list.action".
        int end = k + searchKey.length();
        return backURI.substring(start, end);
    }

    /**
     * get parameter
     * 
     * @param name
     * @return
     */
    public String getParameter(String name) {
        return getRequest().getParameter(name);
    }

    /**
     * get int parameter
     * 
     * @param name
     * @return
     */
    public int getParameterInt(String name) {
        String s = getParameter(name);
        // A missing or non-numeric parameter both give 0, so callers cannot tell 0 apart from
        // absent.
        if (s == null) return 0;

        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * get long parameter
     * 
     * @param name
     * @return
     */
    public long getParameterLong(String name) {
        String s = getParameter(name);
        if (s == null) return 0;

        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * set request attribute
     * 
     * @param name
     * @param value
     */
    public void setAttribute(String name, Object value) {
        getRequest().setAttribute(name, value);
    }

    /**
     * get request attribute
     * 
     * @param name
     * @return
     */
    public Object getAttribute(String name) {
        return getRequest().getAttribute(name);
    }

    /**
     * get session attribute
     * 
     * @param name
     * @return
     */
    public Object getSession(String name) {
        HttpSession session = getSession();
        // getSession calls request.getSession(), which creates a session when none exists, so even
        // a read can start one.
        return (session != null) ? session.getAttribute(name) : null;
    }

    /**
     * set session attribute
     * 
     * @param name
     * @param value
     */
    public void setSession(String name, Object value) {
        HttpSession session = getSession();
        if (session != null) session.setAttribute(name, value);
    }

    // -------------------------- return result type
    /**
     * render target
     * 
     * @param target
     * @return
     */
    protected String render(String target) {
        setTarget(target);
        // The caller's path is kept in target and the CUSTOM result name selects how it is used.
        return CUSTOM;
    }
    
    protected String freemarker(String template) {
    	setTarget(template);
    	return FREEMARKER;
    }

    /**
     * 如果redirect为null，则redirect到引用URL
     * 
     * @param redirect
     * @return
     */
    protected String redirect(String redirect) {
        // A blank argument falls back to the Referer header, which may itself be null.
        if (StringUtils.isBlank(redirect)) {
            setTarget(refererURL());
        } else {
            setTarget(redirect);
        }
        return REDIRECT;
    }

    /**
     * redirect到引用URL
     * 
     * @return
     */
    protected String redirect() {
        // Passes the Referer through redirect(String), which falls back to the Referer again if it
        // is blank.
        return redirect(refererURL());
    }

    // ---------------------- about request, session, application ----------
    public static HttpServletRequest getRequest() {
        return ServletActionContext.getRequest();
    }

    public static HttpServletResponse getResponse() {
        return ServletActionContext.getResponse();
    }

    public static HttpSession getSession() {
        // Uses the creating form of getSession, so this never leaves a request without a session.
        return getRequest().getSession();
    }

    public static ServletContext getApplication() {
        return ServletActionContext.getServletContext();
    }

    public static String mergeParamsAsURI(String... noParams) {
        return ServletUtils.mergeParamsAsURI(getRequest(), noParams);
    }

    public static String mergedParamNames() {
        // Joins only the parameter names, not their values, in the container's order; names "a"
        // and "b" give "a&b".
        StringBuffer sb = new StringBuffer();
        for (Enumeration<String> es = getRequest().getParameterNames(); es.hasMoreElements();) {
            sb.append(es.nextElement() + "&");
        }

        // Drops the trailing "&"; with no parameters the result is an empty string.
        if (sb.toString().endsWith("&")) sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    // --------------------- about action context & value stack ------------
    public static ActionContext getContext() {
        return ActionContext.getContext();
    }

    public void setStackValue(String key, Object value) {
        // The key is a value-stack expression, not just a plain map key.
        getContext().getValueStack().setValue(key, value);
    }

    public Object getStackValue(String key) {
        return getContext().getValueStack().findValue(key);
    }

    /**
     * 清除request中的所的有属性
     */
    protected static void clearRequestAllAttribute() {
        HttpServletRequest req = getRequest();

        // Removes every request attribute by its name.
        for (Enumeration<?> e = req.getAttributeNames(); e.hasMoreElements();) {
            Object key = e.nextElement();
            req.removeAttribute(key.toString());
        }
    }

    /**
     * 清除session中的所的有属性
     */
    protected static void clearSessionAllAttribute() {
        HttpSession session = getSession();

        // Removes every session attribute; a session is created first if none exists.
        for (Enumeration<?> e = session.getAttributeNames(); e.hasMoreElements();) {
            Object key = e.nextElement();
            session.removeAttribute(key.toString());
        }
    }

    /**
     * verify validatecode
     * 
     * @param vCode
     * @return
     */
    protected boolean validCheckcode(String vCode) {
        String code = (String) getSession(SESSION_VALID_CHECKCODE);
        // Case-insensitive match; it is false when no code is stored or vCode is null.
        if (code != null && code.equalsIgnoreCase(vCode)) {
            return true;
        }
        return false;
    }

    public String getCtxPath() {
        return getRequest().getContextPath();
    }

    public String getContextURL() {
        return getRequestRootURL() + getCtxPath();
    }

    public String getRequestRootURL() {
        HttpServletRequest request = getRequest();

        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

    protected String getRequestURL() {
        return getRequest().getRequestURL().toString();
    }

    protected String getRequestURI() {
        return getRequest().getRequestURI();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTarget() {
        return target;
    }

    protected void setTarget(String target) {
        this.target = target;
    }

    // ------------------------- render stream operator -----------------------
    /**
     * 设置好页面header.
     * 
     * @param contentType
     *            content type
     * @param headers
     *            设置response header的值. <br>
     *            1. HEADER_ENCODING, 设置自定义的编码<br>
     *            2. HEADER_NOCACHE,设置no-cache,默认是DEFAULT_NOCACHE<br>
     *            3. 其他值,设置其他header属性
     */
    protected void initResponseHeader(String contentType, String... headers) {
        HttpServletResponse response = getResponse();
        String encoding = DEFAULT_ENCODING;
        boolean noCache = DEFAULT_NOCACHE;

        // Each entry is split at its first colon: "encoding:GBK" changes the charset,
        // "no-cache:false" turns caching headers off, and "Content-Language:en" is set as a real
        // header; entries with a blank name or value are ignored.
        for (String header : headers) {
            String headerName = StringUtils.substringBefore(header, ":");
            String headerValue = StringUtils.substringAfter(header, ":");
            if (StringUtils.isNotBlank(headerValue) && StringUtils.isNotBlank(headerName)) {
                if (StringUtils.equalsIgnoreCase(headerName, HEADER_ENCODING)) {
                    encoding = headerValue;
                } else if (StringUtils.equalsIgnoreCase(headerName, HEADER_NOCACHE)) {
                    // parseBoolean treats any value other than a case-insensitive "true" as false.
                    noCache = Boolean.parseBoolean(headerValue);
                } else {
                    response.setHeader(headerName, headerValue);
                }
            }
        }
        // Set the content type and no cache header.
        response.setContentType(contentType);
        // Set after the content type so that this charset overrides any charset given in
        // contentType.
        response.setCharacterEncoding(encoding);
        if (noCache) {
            response.setDateHeader("Expires", 1L);
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache, no-store, max-age=0");
        }
    }

    public void prepareRenderStream(String filename, String contentType, boolean nocache) {
        HttpServletResponse response = getResponse();
        // Clears buffered output and headers set earlier; reset is skipped once the response is
        // committed, because the servlet API forbids it then.
        if (!response.isCommitted()) response.reset();

        // Only the no-cache switch is passed, so the encoding stays at the UTF-8 default.
        initResponseHeader(contentType, HEADER_NOCACHE + ":" + Boolean.toString(nocache));

        // The file name is put into the header as given, with no quoting or encoding.
        if (StringUtils.isNotBlank(filename)) response.setHeader("Content-disposition", "attachment;filename=" + filename);
    }

    public void prepareRenderStream(String filename, String contentType) {
        prepareRenderStream(filename, contentType, false);
    }

    public void prepareRenderStream(String filename) {
        // Passes a null content type, and caching headers are not added.
        prepareRenderStream(filename, null);
    }

    /**
     * 直接输出内容的简便函数.
     * 
     * eg. render("text/plain", "hello", "encoding:GBK"); render("text/plain", "hello", "no-cache:false");
     * render("text/plain", "hello", "encoding:GBK", "no-cache:false");
     * 
     * @param headers
     *            可变的header数组，目前接受的值为"encoding:"或"no-cache:",默认值分别为UTF-8和true.
     */
    public void render(String contentType, String content, boolean flush, String... headers) {
        // Headers and encoding are set before getWriter, because the charset must be chosen before
        // the writer is obtained.
        initResponseHeader(contentType, headers);

        PrintWriter out = null;
        try {
            out = getResponse().getWriter();
            out.write(content);
            if (flush) out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // The writer is always closed, even when flush is false, which commits the response,
            // so nothing more can be written afterwards.
            if (out != null) out.close();
        }
    }

    public void render(String contentType, String content, String... headers) {
        render(contentType, content, false, headers);
    }

    /**
     * 直接输出文本.
     * 
     * @see #render(String, String, String...)
     */
    public void renderText(String text, String... headers) {
        render(TEXT_TYPE, text, headers);
    }

    /**
     * 直接输出HTML.
     * 
     * @see #render(String, String, String...)
     */
    public void renderHtml(String html, String... headers) {
        render(BaseAction.HTML_TYPE, html, headers);
    }

    /**
     * 直接输出XML.
     * 
     * @see #render(String, String, String...)
     */
    public void renderXml(String xml, String... headers) {
        render(BaseAction.XML_TYPE, xml, headers);
    }

    /**
     * 直接输出JSON.
     * 
     * @param jsonString
     *            json字符串.
     * @see #render(String, String, String...)
     */
    public void renderJson(String jsonString, String... headers) {
        render(JSON_TYPE, jsonString, headers);
    }

    /**
     * 直接输出JSON.
     * 
     * @param data
     *            Java对象,如List<POJO>, POJO[], POJO,也可以Map.
     * @param incEmptyProp
     *            true包含空的属性 false 不包含空的属性
     * @see #render(String, String, String...)
     */
    public void renderJson(Object data, boolean incEmptyProp, String... headers) {
        render(JSON_TYPE, JsonExtUtils.jsonFromObject(data, incEmptyProp), headers);
    }

    public void renderJson(Object data, String... headers) {
        renderJson(data, true, headers);
    }

    /**
     * 直接输出支持跨域Mashup的JSONP.
     * 
     * @param callbackName
     *            callback函数名.
     * @param object
     *            Java对象,如List<POJO>, POJO[], POJO,也可以Map.
     * @param incEmptyProp
     *            true包含空的属性 false 不包含空的属性
     *      
     */
    public void renderJsonp(String callbackName, Object object, boolean incEmptyProp, String... headers) {
        // jsonFromObject's result is turned into text with toString before it is wrapped in the
        // callback call.
        String jsonString = JsonExtUtils.jsonFromObject(object, incEmptyProp).toString();

        StringBuilder result = new StringBuilder();
        // The callback name is used as given; with "cb" and {"a":1} the output is cb({"a":1});
        result.append(callbackName).append("(").append(jsonString).append(");");

        //渲染Content-Type为javascript的返回内容,输出结果为javascript语句,
        //如callback197("{name:'xxx', age:18}");
        render(JS_TYPE, result.toString(), headers);
    }

    public void renderJsonp(String callbackName, Object object, String... headers) {
        renderJsonp(callbackName, object, true, headers);
    }

    /**
     * 是否有script标签.
     */
    public boolean hasJsonpScriptTag() {
        // Only the presence of the parameter counts; an empty value still returns true.
        String cb = getRequest().getParameter("callback");
        if (cb != null) {
            return true;
        }
        return false;
    }

    /**
     * 直接输出二进制流.
     * 
     * @param in
     * @param filename
     * @param contentType
     * @return
     */
    public String renderStream(InputStream in, String filename, String contentType) {
        HttpServletResponse response = getResponse();
        try {
            // The response stream is fetched before prepareRenderStream resets the response.
            OutputStream out = response.getOutputStream();
            //prepare
            prepareRenderStream(filename, contentType);
            //do render
            IOFileUtils.copy(in, out);

            // Only the output stream is closed here; the input stream stays with the caller, and
            // the file-path overload closes its own.
            out.close();
        } catch (Exception e) {
            // Errors are logged and swallowed, and NONE is still returned, so Struts renders no
            // further result.
            getLogger().error(e.getMessage(), e);
        }

        return NONE;
    }

    public String renderStream(byte[] bytes, String filename, String contentType) {
        return renderStream(new ByteArrayInputStream(bytes), filename, contentType);
    }

    public String renderStream(String filepath, String filename, String contentType) throws FileNotFoundException {
        // A missing file throws FileNotFoundException to the caller before the response is
        // touched.
        InputStream in = new FileInputStream(filepath);
        try {
            return renderStream(in, filename, contentType);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                getLogger().error(e.getMessage(), e);
            }
        }
    }
}
