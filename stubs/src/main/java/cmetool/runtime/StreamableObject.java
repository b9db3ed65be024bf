/*
 * Stand-in for the cmetool runtime's StreamableObject, which no registry serves. Written from its
 * callers in imsico: a record that writes itself to, and reads itself from, a byte stream.
 */
package cmetool.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A record that streams itself in a given encoding. It crosses the EJB's remote interface, so it
 * is Serializable.
 */
public interface StreamableObject extends Serializable {

    /** Writes this record to the stream, its text in the given encoding. */
    void write(OutputStream out, String encoding) throws IOException;

    /** Fills this record from the stream, its text in the given encoding. */
    void read(InputStream in, String encoding) throws IOException;
}
