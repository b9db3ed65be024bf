/*
 * Stand-in for the cmetool runtime's StreamableProxyInterface, which no registry serves. Written
 * from its callers in imsico: the two execute forms that LocalProxy, RemoteProxy and WSProxy offer.
 */
package cmetool.runtime;

import cmetool.runtime.servlet.ApplicationException;
import cmetool.runtime.servlet.ApplicationRemoteException;
import cmetool.runtime.servlet.LogonInfo;

public interface StreamableProxyInterface {

    StreamableObject execute(LogonInfo userAuth, String serviceName, StreamableObject request, StreamableObject response)
        throws ApplicationException, ApplicationRemoteException;

    StreamableObject execute(LogonInfo userAuth, String serviceName, StreamableObject request, StreamableObject response, String encoding)
        throws ApplicationException, ApplicationRemoteException;
}
