/*
 * Walks the configurator through a missing file, then a file with a non-integer port, then no
 * property at all. Because a failed load leaves the singleton unset, each getServiceConfigurator
 * call loads again under the current property value. The last load reads the classpath default,
 * which must hold the sample's values.
 */
package renault.imsico.config;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Failed loads, then the classpath default (a JVM of its own: a failed load leaves the singleton
 * unset, so the next call loads again).
 */
public class ServiceConfiguratorFailureTest {

    @Test
    public void failedLoadsEndInServiceConfigExceptionThenTheClasspathDefaultIsRead() throws Exception {
        System.setProperty(ConfigNames.CONFIG_PROPERTY_NAME, "no/such/imsico-service-config.xml");
        assertLoadFails("service configuration file not found [no/such/imsico-service-config.xml]");

        File badPort = File.createTempFile("bad-port", ".xml");
        badPort.deleteOnExit();
        String sample = new String(Files.readAllBytes(new File("src/test/resources/imsico-service-config.xml").toPath()), "UTF-8");
        // The copy differs from the sample only in STOCK's port 80a, so the port parse is the only
        // thing that can fail.
        Files.write(badPort.toPath(), sample.replace("<port>8080</port>", "<port>80a</port>").getBytes("UTF-8"));
        System.setProperty(ConfigNames.CONFIG_PROPERTY_NAME, badPort.getPath());
        assertLoadFails("service [STOCK] bad port value [80a], must be an integer value");

        System.clearProperty(ConfigNames.CONFIG_PROPERTY_NAME);
        // With no property set, the classpath default is read and must match what
        // ServiceConfiguratorTest expects of the sample file.
        ServiceConfiguratorTest.assertSample(ServiceConfigurator.getServiceConfigurator());
    }

    private static void assertLoadFails(String message) {
        try {
            ServiceConfigurator.getServiceConfigurator();
            // Reaching this line means the load succeeded, so the test fails.
            fail("loaded");
        } catch (ServiceConfigException e) {
            // contains rather than equals, so the message may carry text around the expected part.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
