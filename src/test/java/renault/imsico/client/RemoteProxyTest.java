/*
 * Runs RemoteProxy without a container. The EJB home is bound in TestContextFactory's map, and
 * PortableRemoteObject narrowing goes through Narrow, a plain cast. The home is a dynamic proxy
 * that counts calls in creates and returns a bean proxy. That bean either throws the field failure
 * or copies the request text into the response. The tests show a failed lookup being held off for
 * five seconds, a MarshalException dropping the cached home, the innermost cause's message
 * reaching the caller, and the ejb-ref-name init parameter naming the home.
 */
package renault.imsico.client;

import static org.junit.Assert.assertEquals;

import cmetool.runtime.servlet.LogonInfo;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collections;

import javax.ejb.EJBException;
import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.portable.UnknownException;

import renault.imsico.ejb.ImsIco;
import renault.imsico.ejb.ImsIcoHome;

/** RemoteProxy outside a container: the home from TestContextFactory, a bean that echoes or throws. */
public class RemoteProxyTest {
    static final LogonInfo USER = new LogonInfo("bob", "secret");
    static final String HOME = "java:comp/env/ejb/ImsIcoHome";
    /**
     * Counts every call on the home proxy, not only create, since its handler ignores the method.
     */
    int creates;
    /**
     * Read on each bean call, so a test can switch the bean between throwing and echoing.
     */
    Exception failure;

    /** PortableRemoteObject's delegate outside a container: narrow is a cast. */
    public static class Narrow implements PortableRemoteObjectDelegate {
        public Object narrow(Object o, Class c) { return c.cast(o); }
        public void exportObject(Remote r) { }
        public Remote toStub(Remote r) { return r; }
        public void unexportObject(Remote r) { }
        public void connect(Remote t, Remote s) { }
    }

    @BeforeClass
    public static void install() {
        // Must be set before PortableRemoteObject is first used, since it picks its delegate class
        // from this property.
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", Narrow.class.getName());
        TestContextFactory.install();
    }

    @Before
    public void clear() {
        // Both lists are static and shared by every test in the JVM; clearing them keeps bindings
        // and lookup counts per test.
        TestContextFactory.BINDINGS.clear();
        TestContextFactory.LOOKUPS.clear();
    }

    /** A home whose create() counts and hands out a bean that throws failure, or echoes the request. */
    ImsIcoHome home() {
        // a[2] is the request and a[3] the response, in the order of execute. The same response
        // object is returned, which assertEchoed checks through TextRecord's identity equals.
        Object bean = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ImsIco.class}, (p, m, a) -> {
            if (failure != null) throw failure;
            ((TextRecord) a[3]).text = ((TextRecord) a[2]).text;
            return a[3];
        });
        return (ImsIcoHome) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ImsIcoHome.class},
            (p, m, a) -> { creates++; return bean; });
    }

    @Test
    public void aFailedLookupIsNotRetriedForFiveSeconds() throws Exception {
        RemoteProxy proxy = new RemoteProxy();
        TextRecord.assertFails(proxy, USER, "ORDERS", "NamingException during EJB lookup");
        TestContextFactory.BINDINGS.put(HOME, home());
        TextRecord.assertFails(proxy, USER, "ORDERS", "IIOP communication is not yet ready");
        // 5100 ms clears the five-second hold-off with 100 ms to spare, so this test takes over
        // five seconds.
        Thread.sleep(5100);
        TextRecord.assertEchoed(proxy, USER, "ORDERS");
        // The two lookups are the failed one and the one after the wait; the refused call in
        // between made none.
        assertEquals(Collections.nCopies(2, HOME), TestContextFactory.LOOKUPS);
    }

    @Test
    public void aMarshalExceptionResetsTheHome() throws Exception {
        TestContextFactory.BINDINGS.put(HOME, home());
        RemoteProxy proxy = new RemoteProxy();
        failure = new MarshalException("stub broken");
        TextRecord.assertFails(proxy, USER, "ORDERS", "stub broken");
        failure = null;
        // With failure cleared, the call still fails, so the MarshalException dropped the home.
        // creates stays 1, meaning nothing created a new bean.
        TextRecord.assertFails(proxy, USER, "ORDERS", "IIOP communication is not yet ready");
        assertEquals(1, creates);
    }

    @Test
    public void theInnermostCauseIsReported() throws Exception {
        TestContextFactory.BINDINGS.put(HOME, home());
        // The IOException is three causes deep; only its message is expected at the caller.
        failure = new RemoteException("remote", new EJBException(new UnknownException(new IOException("disk full"))));
        TextRecord.assertFails(new RemoteProxy(), USER, "ORDERS", "disk full");
    }

    @Test
    public void theEjbRefNameInitParameterNamesTheHome() throws Exception {
        TestContextFactory.BINDINGS.put("java:comp/env/ejb/Other", home());
        // Nothing is bound under the default name, so the echo succeeds only if the proxy looks up
        // java:comp/env/ plus the ejb-ref-name value.
        RemoteProxy proxy = new RemoteProxy(new ServletConfig() {
            public String getServletName() { return "test"; }
            public ServletContext getServletContext() { return null; }
            public String getInitParameter(String name) { return name.equals("ejb-ref-name") ? "ejb/Other" : null; }
            public java.util.Enumeration<String> getInitParameterNames() { return null; }
        });
        TextRecord.assertEchoed(proxy, USER, "ORDERS");
        // One create serves all three echoed items, so the bean is made once and reused.
        assertEquals(1, creates);
    }
}
