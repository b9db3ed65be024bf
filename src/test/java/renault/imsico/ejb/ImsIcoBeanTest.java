/*
 * Builds the bean directly, with a null session context and a configuration holding no sections.
 * It then checks the exact ApplicationRemoteException messages for an unknown service and for a
 * null logon.
 */
package renault.imsico.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cmetool.runtime.servlet.ApplicationRemoteException;
import cmetool.runtime.servlet.LogonInfo;

import org.junit.BeforeClass;
import org.junit.Test;

import renault.imsico.client.TextRecord;

/** ImsIcoBean outside a container: the failures it reports before any IMS call. */
public class ImsIcoBeanTest {
    static ImsIcoBean bean = new ImsIcoBean();

    @BeforeClass
    public static void create() throws Exception {
        // No services are configured, so every service name is unknown.
        TextRecord.configure("");
        bean.setSessionContext(null);
    }

    @Test
    public void anUnknownServiceIsAnApplicationRemoteException() {
        assertEquals("service definition [name=NOSUCH] not found in configuration file", assertThrows(ApplicationRemoteException.class,
            () -> bean.execute(new LogonInfo("bob", "pw"), "NOSUCH", new TextRecord("x"), new TextRecord(), null)).getMessage());
    }

    @Test
    public void aNullArgumentIsAnApplicationRemoteException() {
        // ORDERS is not configured either, so this message comes out only because the null logon
        // is checked before the service lookup.
        assertEquals("LogonInfo parameter is null", assertThrows(ApplicationRemoteException.class,
            () -> bean.execute(null, "ORDERS", new TextRecord("x"), new TextRecord(), null)).getMessage());
    }
}
