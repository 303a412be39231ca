/*
 * Before each test, builds an XWork container from the default configuration provider, creates a
 * value stack from it and installs an ActionContext on that stack's context with an empty
 * parameter map, then puts a mock request with context path /app and a mock response on
 * ServletActionContext. After each test the ActionContext is cleared. Subclasses use the request
 * and response fields to feed and inspect actions.
 */
package org.dormetra.core.web.action;

import java.util.HashMap;

import org.apache.struts2.ServletActionContext;
import org.junit.After;
import org.junit.Before;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.config.ConfigurationManager;
import com.opensymphony.xwork2.config.providers.XWorkConfigurationProvider;
import com.opensymphony.xwork2.inject.Container;
import com.opensymphony.xwork2.util.ValueStack;
import com.opensymphony.xwork2.util.ValueStackFactory;

/**
 * Plays Struts 2's part: the ActionContext, with its value stack, and the servlet request and
 * response are set before an action is created.
 */
public abstract class ActionTestSupport {

	protected MockHttpServletRequest request;
	protected MockHttpServletResponse response;

	@Before
	public void setUpActionContext() {
		ConfigurationManager configurationManager = new ConfigurationManager();
		configurationManager.addContainerProvider(new XWorkConfigurationProvider());
		Container container = configurationManager.getConfiguration().getContainer();
		ValueStack stack = container.getInstance(ValueStackFactory.class).createValueStack();
		// The container goes into the stack context so code looking up ActionContext.CONTAINER
		// finds it.
		stack.getContext().put(ActionContext.CONTAINER, container);
		ActionContext.setContext(new ActionContext(stack.getContext()));
		// Gives actions a writable, empty parameter map.
		ActionContext.getContext().setParameters(new HashMap<String, Object>());
		request = new MockHttpServletRequest();
		request.setContextPath("/app");
		ServletActionContext.setRequest(request);
		newResponse();
	}

	/**
	 * Subclasses call this to get a fresh, empty response, for example between two calls in one
	 * test.
	 */
	protected void newResponse() {
		response = new MockHttpServletResponse();
		ServletActionContext.setResponse(response);
	}

	@After
	public void clearActionContext() {
		// ActionContext is held per thread, so clearing it keeps one test's context from reaching
		// the next test on the same thread.
		ActionContext.setContext(null);
	}
}
