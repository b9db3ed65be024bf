/*
 * Points the property at the sample file under src/test/resources and checks each value
 * assertSample expects. assertSample is also used by ServiceConfiguratorFailureTest, so the
 * classpath default must hold these same values.
 */
package renault.imsico.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The configuration named by the system property imsico.configuration (a JVM of its own: the
 * configurator is a singleton).
 */
public class ServiceConfiguratorTest {

    @Test
    public void readsTheFileNamedByTheSystemProperty() throws Exception {
        System.setProperty(ConfigNames.CONFIG_PROPERTY_NAME, "src/test/resources/imsico-service-config.xml");
        assertSample(ServiceConfigurator.getServiceConfigurator());
    }

    /** The values of src/test/resources/imsico-service-config.xml. */
    static void assertSample(ServiceConfigurator config) {
        XmlFactoryConfig factory = config.getFactoryConfig();
        // Factory values come back as the strings written in the file, the port included, whereas
        // the ws-factory values are ints.
        assertEquals("false", factory.getIsmanaged());
        assertEquals("localhost", factory.getHostName());
        assertEquals("9999", factory.getPortNumber());
        assertEquals("IMSA", factory.getDatastoreName());
        assertEquals("2", factory.getTraceLevel());
        XmlWSFactoryConfig wsFactory = config.getWsFactoryConfig();
        assertEquals(5, wsFactory.getMaxActive());
        assertEquals(10000, wsFactory.getMaxWait());
        assertEquals(2, wsFactory.getMaxIdle());
        // Exactly two services; adding one to the sample file breaks this count.
        assertEquals(2, config.getServiceMap().size());

        XmlServiceConfig orders = (XmlServiceConfig) config.getServiceMap().get("ORDERS");
        assertEquals("TRORD", orders.getTranName());
        assertEquals("ims/Orders", orders.getFactoryRefName());
        assertEquals("ORD001", orders.getRemoteServiceName());
        assertEquals(3000, orders.getTimeout());
        assertNull(orders.getHostName());
        // ORDERS has no host-name, and its uri is ConfigNames.DEFAULT_PORT_LOCATION_URI, while
        // STOCK carries its own /stock.
        assertEquals(ConfigNames.DEFAULT_PORT_LOCATION_URI, orders.getUri());

        XmlServiceConfig stock = (XmlServiceConfig) config.getServiceMap().get("STOCK");
        assertEquals("TRSTK", stock.getTranName());
        // A missing remote-service-name reads as null, not as the service's name; LocalProxyTest
        // shows the proxy sending STOCK in that case.
        assertNull(stock.getRemoteServiceName());
        assertEquals("acs.example", stock.getHostName());
        assertEquals(8080, stock.getPort());
        assertEquals("/stock", stock.getUri());
        assertEquals("APP", stock.getUap());
        assertEquals("T", stock.getEnv());
        // A missing timeout reads as 0.
        assertEquals(0, stock.getTimeout());
    }
}
