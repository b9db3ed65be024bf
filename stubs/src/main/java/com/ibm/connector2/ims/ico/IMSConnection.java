/*
 * Stand-in for the IMS connector's CCI connection and interaction, which no registry serves.
 * Written from its callers in imsico. A connection is one TCP socket to the IMS host; each
 * interaction sends a request frame and reads a reply frame:
 *   request: datastore, user, password (each as DataOutputStream.writeUTF), then the input
 *            record as a 4-byte length and its bytes;
 *   reply:   an error text (writeUTF, empty when none), then the output record as a 4-byte length
 *            and its bytes (absent when there is an error).
 */
package com.ibm.connector2.ims.ico;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.ResultSetInfo;
import javax.resource.cci.Streamable;

class IMSConnection implements Connection, Interaction {
    private final IMSManagedConnectionFactory factory;
    private final IMSConnectionSpec spec;
    private final Socket socket;

    IMSConnection(IMSManagedConnectionFactory factory, IMSConnectionSpec spec) throws ResourceException {
        this.factory = factory;
        this.spec = spec;
        try {
            socket = new Socket(factory.getHostName(), factory.getPortNumber().intValue());
        } catch (IOException e) {
            throw failure("cannot connect to IMS [host=" + factory.getHostName() + "][port="
                + factory.getPortNumber() + "]", e);
        }
    }

    private static ResourceException failure(String reason, Exception cause) {
        ResourceException e = new ResourceException(reason);
        e.setLinkedException(cause);
        return e;
    }

    public Interaction createInteraction() {
        return this;
    }

    public Connection getConnection() {
        return this;
    }

    public boolean execute(InteractionSpec ispec, Record input, Record output) throws ResourceException {
        int timeout = ((IMSInteractionSpec) ispec).getExecutionTimeout();
        PrintWriter trace = factory.getLogWriter();
        if (trace != null && factory.getTraceLevel() != null && factory.getTraceLevel().intValue() > 0) {
            trace.println("IMS interaction [datastore=" + factory.getDataStoreName() + "][user="
                + spec.getUserName() + "][timeout=" + timeout + "]");
            trace.flush();
        }
        try {
            socket.setSoTimeout(Math.max(timeout, 0));
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            ((Streamable) input).write(message);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(factory.getDataStoreName() == null ? "" : factory.getDataStoreName());
            out.writeUTF(spec.getUserName() == null ? "" : spec.getUserName());
            out.writeUTF(spec.getPassword() == null ? "" : spec.getPassword());
            out.writeInt(message.size());
            message.writeTo(out);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            String error = in.readUTF();
            if (error.length() > 0) {
                throw new ResourceException(error);
            }
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            ((Streamable) output).read(new ByteArrayInputStream(reply));
            return true;
        } catch (IOException e) {
            throw failure("IMS interaction failed [datastore=" + factory.getDataStoreName() + "]", e);
        }
    }

    public Record execute(InteractionSpec ispec, Record input) throws ResourceException {
        throw new NotSupportedException("execute needs an output record");
    }

    /**
     * Serves as both Connection.close and Interaction.close, because createInteraction returns
     * this same object, so closing the interaction also closes the socket. The CCI contract has
     * Interaction.close leave its Connection open and usable.
     */
    public void close() throws ResourceException {
        try {
            socket.close();
        } catch (IOException e) {
            throw failure("cannot close the IMS connection", e);
        }
    }

    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new NotSupportedException("no local transaction");
    }

    public ConnectionMetaData getMetaData() throws ResourceException {
        throw new NotSupportedException("no metadata");
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException {
        throw new NotSupportedException("no result set");
    }

    public ResourceWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }
}
