/*
 * Stand-in for the application server's web service client Stub, which no registry serves.
 * Written from its callers in imsico: a JAX-RPC stub that keeps its properties (user name,
 * password, ...) and a timeout.
 */
package com.ibm.ws.webservices.engine.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Stub implements javax.xml.rpc.Stub {
    private final Map<String, Object> properties = new HashMap<>();
    /** in milliseconds; 0 for none */
    private int timeout;

    public void _setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object _getProperty(String name) {
        return properties.get(name);
    }

    public Iterator _getPropertyNames() {
        return properties.keySet().iterator();
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
