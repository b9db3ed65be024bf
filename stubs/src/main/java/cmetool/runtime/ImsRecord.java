/*
 * Stand-in for the cmetool runtime's ImsRecord, which no registry serves. Written from its callers
 * in imsico (LocalProxy, ImsIcoBean): a JCA CCI record that the IMS connector streams.
 *
 * Input message:  LL, ZZ, transaction code (8), remote service name (8), user (8), request.
 * Output message: LL, ZZ, return code (4 bytes), return message (2-byte length, text), response.
 * LL and ZZ are 2-byte binary fields, LL counting the whole message. The fixed text fields are in
 * the IMS code page Cp297; the request and the response are streamed in the record's encoding,
 * Cp297 unless one is set.
 */
package cmetool.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

public class ImsRecord implements Record, Streamable {
    /** code page of the fixed fields, and default encoding of the request and response */
    public static final String IMS_ENCODING = "Cp297";

    private String recordName = "ImsRecord";
    private String recordShortDescription = "IMS message";
    private String encoding = IMS_ENCODING;
    private short inzz;
    private String intrcd = "";
    private String service = "";
    private String user = "";
    private StreamableObject request;
    private StreamableObject response;
    private int returnCode;
    private String returnMessage;

    /** Writes the IMS input message. */
    public void write(OutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(fixed(intrcd));
        body.write(fixed(service));
        body.write(fixed(user));
        request.write(body, encoding);
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(body.size() + 4);
        data.writeShort(inzz);
        body.writeTo(data);
        data.flush();
    }

    /** Reads the IMS output message; the response is filled only when the return code is 0. */
    public void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] message = new byte[data.readUnsignedShort() - 2];
        data.readFully(message);
        data = new DataInputStream(new ByteArrayInputStream(message));
        data.readShort();
        returnCode = data.readInt();
        byte[] text = new byte[data.readUnsignedShort()];
        data.readFully(text);
        returnMessage = new String(text, IMS_ENCODING);
        if (returnCode == 0) {
            response.read(data, encoding);
        }
    }

    private static byte[] fixed(String value) throws IOException {
        StringBuilder field = new StringBuilder(value == null ? "" : value);
        field.setLength(8);
        return field.toString().replace('\0', ' ').getBytes(IMS_ENCODING);
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setInzz(short inzz) {
        this.inzz = inzz;
    }

    public void setIntrcd(String intrcd) {
        this.intrcd = intrcd;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setRequest(StreamableObject request) {
        this.request = request;
    }

    public void setResponse(StreamableObject response) {
        this.response = response;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String name) {
        recordName = name;
    }

    public String getRecordShortDescription() {
        return recordShortDescription;
    }

    public void setRecordShortDescription(String description) {
        recordShortDescription = description;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
