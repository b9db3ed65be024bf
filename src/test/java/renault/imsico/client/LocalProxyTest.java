/*
 * One IMS server, shared by the class, sits behind a configuration whose unmanaged factory section
 * points at its port. One test echoes items through two services and reads the lines the server
 * saw. The other checks that three failures come back as an ApplicationException with the expected
 * message: an unknown service, a service the server does not serve, and a null logon.
 */
package renault.imsico.client;

import static org.junit.Assert.assertTrue;

import cmetool.runtime.servlet.LogonInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ImsServer;

/** LocalProxy unmanaged: one factory built from the factory section, against the IMS stand-in. */
public class LocalProxyTest {
    static ImsServer ims;
    static final LogonInfo USER = new LogonInfo("bob", "secret");

    @BeforeClass
    public static void start() throws Exception {
        // UNSERVED is configured but missing from the names given here, which the UNSERVED failure
        // below relies on.
        ims = new ImsServer(0, "IMSA", "ORD001", "STOCK");
        TextRecord.configure("<factory><ismanaged>false</ismanaged><host-name>localhost</host-name><port-number>"
            + ims.getPort() + "</port-number><datastore-name>IMSA</datastore-name></factory>"
            + "<service name=\"ORDERS\"><tran-name>TRORD</tran-name><remote-service-name>ORD001</remote-service-name></service>"
            + "<service name=\"STOCK\"><tran-name>TRSTK</tran-name><timeout>5000</timeout></service>"
            + "<service name=\"UNSERVED\"><tran-name>TRX</tran-name></service>");
    }

    @AfterClass
    public static void stop() throws Exception {
        ims.close();
    }

    @Test
    public void eachResponseIsFilledFromItsRequest() throws Exception {
        TextRecord.assertEchoed(LocalProxy.getDefaultProxy(), USER, "ORDERS", "STOCK");
        // ORDERS is sent as its remote-service-name ORD001. bytes=13 matches the first item,
        // "ORDERS ITEM 1" (6+1+6). Likewise, 12 below is "STOCK ITEM 1".
        assertTrue(ims.seen.toString(), ims.seen.contains("datastore=IMSA tran=TRORD service=ORD001 user=bob bytes=13"));
        // without a remote service name, the service's own name is sent
        assertTrue(ims.seen.toString(), ims.seen.contains("datastore=IMSA tran=TRSTK service=STOCK user=bob bytes=12"));
    }

    @Test
    public void failuresReachTheCallerAsApplicationException() throws Exception {
        LocalProxy proxy = new LocalProxy();
        TextRecord.assertFails(proxy, USER, "NOSUCH", "Service [NOSUCH] not found in configuration file");
        TextRecord.assertFails(proxy, USER, "UNSERVED",
            "ONS return code KO [rc=4] [return reason=service [UNSERVED] is not served by this IMS]");
        // ORDERS is a configured service, so this failure comes from the null logon and not from
        // the service lookup.
        TextRecord.assertFails(proxy, null, "ORDERS", "LogonInfo parameter is null");
    }
}
