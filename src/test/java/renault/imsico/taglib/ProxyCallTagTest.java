/*
 * Runs LocalProxyCallTag and RemoteProxyCallTag against Page, a minimal PageContext that keeps one
 * map per scope. Each check sets the same six attributes on both tags by reflection and expects
 * doStartTag to throw a JspException with an exact message. The cases are a scope name the tags
 * reject, a null scope that sends the request lookup to page scope, and a response class that
 * cannot be loaded.
 */
package renault.imsico.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cmetool.runtime.servlet.LogonInfo;

import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Test;

import renault.imsico.client.TextRecord;

/** Both tags, on a page holding the logon in session scope and the request in request scope. */
public class ProxyCallTagTest {
    /**
     * assertFails reaches both tags only by reflection. Each therefore needs a public no-argument
     * constructor and a String setter named set plus the attribute name.
     */
    static final Class<?>[] TAGS = {LocalProxyCallTag.class, RemoteProxyCallTag.class};

    /** Each tag's doStartTag fails with this message. */
    void assertFails(String message, String scope, String rspClass) throws Exception {
        Page page = new Page();
        page.setAttribute("logon", new LogonInfo("bob", "pw"), PageContext.SESSION_SCOPE);
        // req sits in request scope only; with a null Scope it is looked for in page scope and is
        // not found there.
        page.setAttribute("req", new TextRecord("x"), PageContext.REQUEST_SCOPE);
        for (Class<?> type : TAGS) {
            TagSupport tag = (TagSupport) type.getConstructor().newInstance();
            tag.setPageContext(page);
            // Scope and RspClass vary per case, and Scope may be null, which is still passed to
            // the setter.
            String[][] attributes = {{"Name", "ORDERS"}, {"LogonId", "logon"}, {"ReqId", "req"}, {"RspId", "rsp"},
                {"RspClass", rspClass}, {"Scope", scope}};
            for (String[] attribute : attributes) {
                type.getMethod("set" + attribute[0], String.class).invoke(tag, attribute[1]);
            }
            // The tag's class name is the assertion message, so a failure shows which of the two
            // tags broke.
            assertEquals(type.getName(), message, assertThrows(JspException.class, tag::doStartTag).getMessage());
        }
    }

    @Test
    public void aBadScopeFails() throws Exception {
        assertFails("Bad scope [cookie]", "cookie", TextRecord.class.getName());
    }

    @Test
    public void aMissingObjectFails() throws Exception {
        assertFails("Object name [req] not found within scope [page]", null, TextRecord.class.getName());
    }

    @Test
    public void aResponseClassThatCannotBeMadeFails() throws Exception {
        // The tag's message carries the class name, the exception's class and its message, each in
        // brackets.
        assertFails("can't instanciate response class [class=renault.NoSuchRecord][exception=java.lang.ClassNotFoundException]"
            + "[message=renault.NoSuchRecord]", "request", "renault.NoSuchRecord");
    }

    /** Attributes by scope, and a session. */
    static class Page extends PageContext {
        /**
         * PageContext's PAGE_SCOPE to APPLICATION_SCOPE are 1 to 4, so each constant indexes its
         * own map; index 0 is null and unused.
         */
        final Map<String, Object>[] scopes = new Map[] {null, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()};

        public void setAttribute(String name, Object value, int scope) { scopes[scope].put(name, value); }
        public Object getAttribute(String name, int scope) { return scopes[scope].get(name); }
        /**
         * Session attributes live in scopes[SESSION_SCOPE], not in this session. Its methods all
         * return null, and a new proxy is made on each call.
         */
        public HttpSession getSession() {
            return (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class}, (p, m, a) -> null);
        }
        public void setAttribute(String name, Object value) { setAttribute(name, value, PAGE_SCOPE); }
        public Object getAttribute(String name) { return getAttribute(name, PAGE_SCOPE); }
        public void initialize(Servlet s, ServletRequest q, ServletResponse r, String e, boolean n, int b, boolean f) { }
        public void release() { }
        public Object getPage() { return null; }
        public ServletRequest getRequest() { return null; }
        public ServletResponse getResponse() { return null; }
        public Exception getException() { return null; }
        public ServletConfig getServletConfig() { return null; }
        public ServletContext getServletContext() { return null; }
        public void forward(String url) { }
        public void include(String url) { }
        public void include(String url, boolean flush) { }
        public void handlePageException(Exception e) { }
        public void handlePageException(Throwable t) { }
        /**
         * findAttribute and getAttributesScope ignore the stored maps, so code that searches all
         * scopes finds nothing here.
         */
        public Object findAttribute(String name) { return null; }
        public void removeAttribute(String name) { }
        public void removeAttribute(String name, int scope) { }
        public int getAttributesScope(String name) { return 0; }
        public Enumeration<String> getAttributeNamesInScope(int scope) { return null; }
        public JspWriter getOut() { return null; }
        public ExpressionEvaluator getExpressionEvaluator() { return null; }
        public VariableResolver getVariableResolver() { return null; }
        public ELContext getELContext() { return null; }
    }
}
