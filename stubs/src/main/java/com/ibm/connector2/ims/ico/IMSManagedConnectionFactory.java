/*
 * Stand-in for the IMS connector's IMSManagedConnectionFactory, which no registry serves. Written
 * from its callers in imsico: it keeps the IMS host, port, datastore, trace level and log writer,
 * and hands out a CCI ConnectionFactory whose connections reach IMS over TCP (see IMSConnection).
 */
package com.ibm.connector2.ims.ico;

import java.io.PrintWriter;

import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Implements only Serializable, not javax.resource.spi.ManagedConnectionFactory as a JCA
 * connector's factory does, so it has no createManagedConnection and no ConnectionManager, and
 * each connection is opened directly.
 */
public class IMSManagedConnectionFactory implements java.io.Serializable {
    private String hostName;
    private Integer portNumber;
    private String dataStoreName;
    private Integer traceLevel = Integer.valueOf(0);
    private transient PrintWriter logWriter;

    public Object createConnectionFactory() throws ResourceException {
        return new Factory();
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Integer getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Integer portNumber) {
        this.portNumber = portNumber;
    }

    public String getDataStoreName() {
        return dataStoreName;
    }

    public void setDataStoreName(String dataStoreName) {
        this.dataStoreName = dataStoreName;
    }

    public Integer getTraceLevel() {
        return traceLevel;
    }

    public void setTraceLevel(Integer traceLevel) {
        this.traceLevel = traceLevel;
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    public void setLogWriter(PrintWriter logWriter) {
        this.logWriter = logWriter;
    }

    /** The connection factory handed to the application. */
    private class Factory implements ConnectionFactory {
        private Reference reference;

        public Connection getConnection() throws ResourceException {
            return getConnection(new IMSConnectionSpec());
        }

        public Connection getConnection(ConnectionSpec spec) throws ResourceException {
            // Opens a new socket on every call. In JCA, a ConnectionFactory passes the request to
            // a ConnectionManager, which may return a pooled connection instead.
            return new IMSConnection(IMSManagedConnectionFactory.this, (IMSConnectionSpec) spec);
        }

        public RecordFactory getRecordFactory() throws ResourceException {
            throw new javax.resource.NotSupportedException("no record factory");
        }

        public ResourceAdapterMetaData getMetaData() throws ResourceException {
            throw new javax.resource.NotSupportedException("no metadata");
        }

        public void setReference(Reference reference) {
            this.reference = reference;
        }

        public Reference getReference() {
            return reference;
        }
    }
}
