/*
 * Starts the ACS migration server on a free port and writes a configuration with a pool section
 * and six services. Two of them are served, one is not served, two lack a required parameter, and
 * one points at a closed port. One test echoes items and checks the seen lines for uap,
 * transaction, env, service, user and character count. The other checks the message of each
 * failure.
 */
package renault.imsico.client;

import static org.junit.Assert.assertTrue;

import cmetool.runtime.servlet.LogonInfo;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AcsMigrationServer;

/** WSProxy against the ACS migration web service stand-in. */
public class WSProxyTest {
    static AcsMigrationServer acs;
    static final LogonInfo USER = new LogonInfo("carl", "pw");

    @BeforeClass
    public static void start() throws Exception {
        // UNSERVED is left out of these names, so its call is refused by the server.
        acs = new AcsMigrationServer(0, "ORD001", "STOCK");
        int closedPort;
        try (ServerSocket unused = new ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        // The shared host and port fragment; NOHOST leaves out host-name, and DOWN uses the closed
        // port instead.
        String at = "<host-name>localhost</host-name><port>" + acs.getPort() + "</port>";
        TextRecord.configure("<ws-factory><max-active>2</max-active><max-wait>5000</max-wait><max-idle>1</max-idle></ws-factory>"
            + "<service name=\"ORDERS\"><tran-name>TRORD</tran-name><remote-service-name>ORD001</remote-service-name>" + at
            + "<uap>APP</uap><timeout>5000</timeout></service>"
            + "<service name=\"STOCK\"><tran-name>TRSTK</tran-name>" + at + "<uap>APP</uap><env>T</env></service>"
            + "<service name=\"UNSERVED\">" + at + "<uap>APP</uap></service>"
            + "<service name=\"NOHOST\"><port>80</port><uap>APP</uap></service>"
            + "<service name=\"NOUAP\">" + at + "</service>"
            + "<service name=\"DOWN\"><host-name>localhost</host-name><port>" + closedPort + "</port><uap>APP</uap></service>");
    }

    @AfterClass
    public static void stop() {
        acs.close();
    }

    @Test
    public void eachResponseIsFilledFromItsRequest() throws Exception {
        TextRecord.assertEchoed(WSProxy.getDefaultProxy(), USER, "ORDERS", "STOCK");
        // ORDERS sets no env and is sent env=R, while STOCK sends its configured T. chars=13 is
        // "ORDERS ITEM 1" (6+1+6), and 12 below is "STOCK ITEM 1".
        assertTrue(acs.seen.toString(), acs.seen.contains("uap=APP tran=TRORD env=R service=ORD001 user=carl chars=13"));
        assertTrue(acs.seen.toString(), acs.seen.contains("uap=APP tran=TRSTK env=T service=STOCK user=carl chars=12"));
    }

    @Test
    public void failuresReachTheCallerAsApplicationException() {
        WSProxy proxy = WSProxy.getDefaultProxy();
        TextRecord.assertFails(proxy, USER, "NOSUCH", "Service [NOSUCH] not found in configuration file");
        TextRecord.assertFails(proxy, USER, "NOHOST", "parameter [host-name] must be set in config file for Service [NOHOST]");
        TextRecord.assertFails(proxy, USER, "NOUAP", "parameter [uap] must be set in config file for Service [NOUAP]");
        TextRecord.assertFails(proxy, USER, "UNSERVED", "service [UNSERVED] is not served by this web service");
        // Only this prefix is checked, since the rest holds the closed port chosen at run time.
        TextRecord.assertFails(proxy, USER, "DOWN", "call to http://localhost:");
    }
}
