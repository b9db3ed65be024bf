/*
 * Runs LocalProxy with no factory section in the configuration, so connection factories come from
 * the JNDI map of TestContextFactory. The configuration path itself is reachable only through
 * JNDI. Two services succeed against one IMS server, and a third points at a port nobody listens
 * on. The lookup counts show that each reference name is looked up once.
 */
package renault.imsico.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cmetool.runtime.servlet.LogonInfo;

import com.ibm.connector2.ims.ico.IMSManagedConnectionFactory;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;

import standin.ImsServer;

/**
 * LocalProxy managed: no factory section, so each factory-ref-name is looked up in JNDI; the
 * configuration file itself is named by the JNDI entry imsico.configuration.
 */
public class LocalProxyManagedTest {

    @Test
    public void factoriesAreLookedUpOncePerReferenceName() throws Exception {
        ImsServer ims = new ImsServer(0, "IMSB", "ORDERS", "STOCK");
        // Binding port 0 and closing the socket leaves a port with no listener, used for the DOWN
        // service.
        int closedPort;
        try (ServerSocket unused = new ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        TextRecord.configure("<service name=\"ORDERS\"><tran-name>TRORD</tran-name></service>"
            + "<service name=\"STOCK\"><tran-name>TRSTK</tran-name><factory-ref-name>ims/Factory</factory-ref-name></service>"
            + "<service name=\"DOWN\"><tran-name>TRDWN</tran-name><factory-ref-name>ims/Down</factory-ref-name></service>");
        TestContextFactory.install();
        // clearProperty removes the path that configure just set and returns it, so the
        // configuration can be found only through the JNDI entry.
        TestContextFactory.BINDINGS.put("java:comp/env/imsico.configuration", System.clearProperty("imsico.configuration"));
        TestContextFactory.BINDINGS.put("java:comp/env/ims/Factory", factory(ims.getPort()));
        // ims/Down is bound to a working factory object whose connections will be refused.
        TestContextFactory.BINDINGS.put("java:comp/env/ims/Down", factory(closedPort));

        LocalProxy proxy = new LocalProxy();
        LogonInfo user = new LogonInfo("ann", "pw");
        for (String service : new String[] {"ORDERS", "STOCK"}) {
            TextRecord response = new TextRecord();
            proxy.execute(user, service, new TextRecord("data of " + service), response, "UTF-8");
            // The IMS server sends the request back, so the response text equals what was sent.
            assertEquals("data of " + service, response.text);
        }
        // ORDERS has no factory-ref-name, yet its call succeeds while ims/Factory is still looked
        // up only once across both calls.
        assertEquals(1, Collections.frequency(TestContextFactory.LOOKUPS, "java:comp/env/ims/Factory"));
        // DOWN has not been called yet, so its factory was looked up before first use, not when
        // DOWN is called.
        assertEquals(1, Collections.frequency(TestContextFactory.LOOKUPS, "java:comp/env/ims/Down"));
        assertTrue(ims.seen.contains("datastore=IMSB tran=TRSTK service=STOCK user=ann bytes=13"));

        // IMS not reachable: the caller gets the connector's linked exception message
        TextRecord.assertFails(proxy, user, "DOWN", "Connection refused");
        ims.close();
    }

    /**
     * Builds the connection factory outside any container, through the managed factory's
     * createConnectionFactory.
     */
    private static Object factory(int port) throws Exception {
        IMSManagedConnectionFactory factory = new IMSManagedConnectionFactory();
        factory.setHostName("localhost");
        factory.setPortNumber(port);
        factory.setDataStoreName("IMSB");
        return factory.createConnectionFactory();
    }
}
