package renault.imsico.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmetool.runtime.StreamableObject;
import cmetool.runtime.StreamableProxyInterface;
import cmetool.runtime.servlet.ApplicationException;
import cmetool.runtime.servlet.LogonInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import renault.imsico.config.ConfigNames;

/** A request or response that is one text; the tests' configuration file and proxy calls. */
public class TextRecord implements StreamableObject {
    public String text;

    public TextRecord() {
    }

    public TextRecord(String text) {
        this.text = text;
    }

    public void write(OutputStream out, String encoding) throws IOException {
        out.write(text.getBytes(encoding));
    }

    public void read(InputStream in, String encoding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        text = bytes.toString(encoding);
    }

    /** Writes a configuration with the given sections and names it in imsico.configuration. */
    public static void configure(String sections) throws IOException {
        File file = File.createTempFile("imsico-service-config", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE imsico-service-config PUBLIC \""
            + ConfigNames.DOC_FILE + "\" \"imsico-service-config.dtd\">\n<imsico-service-config>"
            + sections + "</imsico-service-config>").getBytes("UTF-8"));
        System.setProperty(ConfigNames.CONFIG_PROPERTY_NAME, file.getPath());
    }

    /** Several items through each service: each response is the one passed in, filled from its request. */
    public static void assertEchoed(StreamableProxyInterface proxy, LogonInfo user, String... services) throws Exception {
        for (String service : services) {
            for (String item : new String[] {"ITEM 1", "second item", "3"}) {
                TextRecord response = new TextRecord();
                assertEquals(response, proxy.execute(user, service, new TextRecord(service + " " + item), response));
                assertEquals(service + " " + item, response.text);
            }
        }
    }

    /** The call fails with an ApplicationException whose message starts with the given text. */
    public static void assertFails(StreamableProxyInterface proxy, LogonInfo user, String service, String message) {
        try {
            proxy.execute(user, service, new TextRecord("x"), new TextRecord());
            fail("no failure");
        } catch (ApplicationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
