package renault.imsico.ejb;

import cmetool.runtime.StreamableObject;
import cmetool.runtime.servlet.ApplicationRemoteException;
import cmetool.runtime.servlet.LogonInfo;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for EJB component. 
 */
public interface ImsIco extends EJBObject {

    /**
     * Called by the web component to run the ims call through the connect component.
     *
     * @param userAuth user credentials
     * @param serviceName local IMS service name defined in the configuration file
     * @param request input record to be sent to the ENS service
     * @param response input record which will receive the ENS service response
     * @param encoding encoding to be used for the IMS interaction: (IBM037, IBM297, UTF-8, ...) 
	 * @return filled response parameter
     * @exception ApplicationRemoteException The exception containing any thrown exception.
     * @exception RemoteException The exception raised by any server side failure.
     */
        public  cmetool.runtime.StreamableObject execute(LogonInfo userAuth, String serviceName, StreamableObject request, StreamableObject response,
    	String encoding) throws ApplicationRemoteException, RemoteException;
}
