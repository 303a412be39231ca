/*
 * Action base for Ext JS style grids. Unless told not to, its constructor reads the start, limit,
 * sort and dir request parameters into the inherited page object, with the toolbar turned off. The
 * renderExtJson overloads collect an optional success flag, numeric flag, message and data into a
 * map, write it as JSON and return NONE.
 */
package org.dormetra.core.web.action;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dormetra.core.query.Page;
import org.dormetra.core.web.util.ServletUtils;

/**
 * Base Extjs Action.
 */
public class BaseExtAction extends BasePageAction {
    
	private static final long serialVersionUID = 1L;

    /**
     * Map keys used by renderExtJson; they are static and not final, so a subclass can change
     * them.
     */
    protected static String JSON_ITEMS = "data";
    protected static String JSON_FLAG = "flag";
    protected static String JSON_MSG = "msg";
    
    public BaseExtAction() {
        this(true);
    }
    
    public BaseExtAction(boolean bindRequest) {
        super(false);
        
        page.enableToolbar(false);
        // Binding happens only when requested and a current request is available.
        if (bindRequest && getRequest() != null) {
            bindPageFromJsonExt(page);
        }
    }
    
    /**
     * 从Ext传递的参数构建Page参数
     * 
     * @param page
     */
    protected void bindPageFromJsonExt(Page page) {
        if (page == null) {
            return;
        }
        
        HttpServletRequest request = BaseAction.getRequest();
        
        if (request == null) {
            return;
        }
        
        // build pagination parameter
        int start = ServletUtils.getIntParameter(request, "start", 0);
        int limit = ServletUtils.getIntParameter(request, "limit", 0);
        
        page.resetOffset(start, limit);
        
        // build sort parameter
        String sort = ServletUtils.getStringParameter(request, "sort", null);
        StringBuffer sb = new StringBuffer();
        // Sorting is applied only when sort is present; sort=name and dir=DESC give "name DESC",
        // and dir without sort is ignored.
        if (StringUtils.isNotBlank(sort)) {
            sb.append(sort);
            String dir = ServletUtils.getStringParameter(request, "dir", null);
            
            if (StringUtils.isNotBlank(dir)) {
                sb.append(" ").append(dir);
            }
            
            page.setSortInfos(sb.toString());
        }
    }
    
    /**
     * 需要过滤掉的items
     */
    @Override
    protected String[] serializePageFilters()
    {
    	return new String[] { "{\"rowsCount\":1,\"data\":1}" };
	}


    public String renderExtJson(Object o)
    {
    	// Returns NONE after writing, so no view result follows.
    	renderJson(o);
    	return NONE;
    }
    
    public String renderExtJson(Boolean success, Integer flag, String msg, Object obj) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Null arguments leave their keys out, so (true, null, "ok", list) gives
        // {"success":true,"msg":"ok","data":[...]} in HashMap order.
        if (success != null) {
        	result.put("success", success);
      	}
        
        if (flag != null) {
            result.put(JSON_FLAG, flag);
        }
        
        if (msg != null) {
            result.put(JSON_MSG, msg);
        }
        
        if(obj != null) {
            result.put(JSON_ITEMS, obj);
        }
        return renderExtJson(result);
    }
    
    public String renderExtJson(Boolean success)
    {
    	return renderExtJson(success, null, null, null);
    }
    
    public String renderExtJson(Boolean success, Integer flag)
    {
    	return renderExtJson(success, flag, null, null);
    }

    /**
     * A call such as renderExtJson(true, 5) matches the Integer flag overload, not this data
     * overload.
     */
    public String renderExtJson(Boolean success, Object obj)
    {
    	return renderExtJson(success, null, null, obj);
    }
    
    public String renderExtJson(Boolean success, Integer flag, Object obj)
    {
    	return renderExtJson(success, flag, null, obj);
    }

}
