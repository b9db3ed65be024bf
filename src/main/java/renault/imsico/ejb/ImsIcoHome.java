package renault.imsico.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for EJB component. 
 */
public interface ImsIcoHome extends EJBHome {

    /**
     * Factory method called by the web component to create the remote EJB.
     * 
     * @return ImsIco The remote interface for the EJB component.
     * @exception CreateException If the EJB cannot be created (bad implementation issue).
     * @exception RemoteException If the EJB cannot be created (container/remoting issue).
     */
	ImsIco create()
		throws CreateException, RemoteException;
}
