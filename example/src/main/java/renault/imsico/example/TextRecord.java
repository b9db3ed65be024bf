/*
 * The example's request and response record: a text, streamed in the encoding it is given.
 */
package renault.imsico.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cmetool.runtime.StreamableObject;

public class TextRecord implements StreamableObject {
    private String text = "";

    public TextRecord() {
    }

    public TextRecord(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void write(OutputStream out, String encoding) throws IOException {
        out.write(text.getBytes(encoding));
    }

    public void read(InputStream in, String encoding) throws IOException {
        text = new String(in.readAllBytes(), encoding);
    }
}
