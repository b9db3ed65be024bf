package renault.imsico.client;

import cmetool.runtime.StreamableObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import renault.imsico.config.ConfigNames;

/** A request or response that is one text, and the tests' configuration file. */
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
}
