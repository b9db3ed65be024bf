package renault.imsico.client;

import cmetool.runtime.StreamableObject;
import cmetool.runtime.StreamableProxyInterface;
import cmetool.runtime.servlet.ApplicationException;
import cmetool.runtime.servlet.ApplicationRemoteException;
import cmetool.runtime.servlet.LogonInfo;

import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.servlet.ServletConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.portable.UnknownException;

import renault.imsico.config.ConfigNames;
import renault.imsico.ejb.ImsIco;
import renault.imsico.ejb.ImsIcoHome;

/**
 * 
 * <p><b>Description :</b><br>
 * This proxy calls the ImsIco EJB through IIOP.
 * <p>
 * <b>Informations :</b><br>
 * The configuration (name of the HOME EJB) is loaded by the first executed call.
 * This configuration come from the Servlet config provided at initialization.
 * 
 */
public class RemoteProxy implements StreamableProxyInterface {
	static protected Log log = LogFactory.getLog(RemoteProxy.class);

	//Default proxy
	private static RemoteProxy defaultProxy = new RemoteProxy();
	
	/**
	 * Default EJB reference, replaced by the servlet init parameter "ejb-ref-name" when present.
	 */
	private String name = ConfigNames.EJB_DEFAULT_REFNAME;
	private volatile ImsIco ejb = null;
	private volatile boolean ready = false;
	private long koTime = 0;
	private static final long KO_POLLING_INTERVAL = 5000;

	/**
	 * Constructor
	 * No configuration forced at this point
	 *
	 */
	public RemoteProxy() {
		
	}

	/**
	 * Constructor
	 * Initialize the proxy with the servlet config
	 * 
	 * @param configuration servlet configuration
	 */
	public RemoteProxy(ServletConfig configuration) {
		
		String ejbRefName = null;
		if (null != (ejbRefName = configuration.getInitParameter(ConfigNames.EJB_REFNAME_PROPERTY))) {
			setName(ejbRefName);		
		}
		
	}
	
	/**
	 * initEJB
	 * Init all EJB objects
	 */
	private void initEJB() throws ApplicationException {
		
		//protect multithreading
		synchronized(this) {
			//Make sure to init only once.
			//Could be done by several calls at the very beginning
			if (true == ready)
				return;
			
			//Check if the IIOP communication is KO, don't try again soon
			if ((System.currentTimeMillis()-koTime) < KO_POLLING_INTERVAL) {
				String msg = "IIOP communication is not yet ready";
				log.warn(msg);
				throw new ApplicationException(msg);
			}
			
			// Stamped before the lookup, so any failure below starts the 5 s wait.
			koTime = System.currentTimeMillis();

			ImsIcoHome home = null;
			Context ctx = null;
			Hashtable parms = new Hashtable();	
			
			//Disable the JNDI object cache
			parms.put("com.ibm.websphere.naming.jndicache.cacheobject", "none");
		
			//EJB home lookup in the component environment
			try {
				ctx = new InitialContext(parms);
				// IIOP references must be narrowed rather than cast directly.
				home = (ImsIcoHome)PortableRemoteObject.narrow(ctx.lookup(new StringBuffer("java:comp/env/").append(name).toString()), ImsIcoHome.class);
			} catch (NamingException ne) {
				String msg = new StringBuffer("NamingException during EJB lookup")
					.append(" [message=").append(ne.getMessage()).append("]").toString();
				log.fatal(msg);
				throw new ApplicationException(msg);
			} finally {
				if (null != ctx) {
					try {
						ctx.close();
					} catch (NamingException ne) {
						//can't do anything
					}
				}
			}
            
			try {
				ejb = home.create();
			} catch (RemoteException e) {
				
				String msg = new StringBuffer("Exception during EJB remote interface creation")
					.append(" [exception=").append(e.getClass().getName()).append("]")
					.append("[message=").append(e.getMessage()).append("]").toString();

				log.fatal(msg);
				throw new ApplicationException(msg);
			} catch (CreateException e) {

				String msg = new StringBuffer("Exception during EJB remote interface creation")
					.append(" [exception=").append(e.getClass().getName()).append("]")
					.append("[message=").append(e.getMessage()).append("]").toString();
				
				log.fatal(msg);
				throw new ApplicationException(msg);
			}
			
			// Set only after create() succeeds. Any earlier failure leaves ready false, and the
			// next call retries once the interval has passed.
			ready = true;
		}
	}

	/**
	 * Forces the next call to redo the lookup and create, no sooner than KO_POLLING_INTERVAL from
	 * now.
	 */
	private synchronized void resetHome() {
		ejb = null;
		koTime = System.currentTimeMillis();
		ready = false;
	}
		
	/**
	 * Execute an ONS on the EJB interface
	 * @param userAuth User's username and password
	 * @param serviceName Name of the service
	 * @param request Request buffer which is sent to the MFS
	 * @param response Response buffer filled by the MFS
	 */
	public StreamableObject execute(LogonInfo userAuth, String serviceName, StreamableObject request, StreamableObject response)
		throws ApplicationException, ApplicationRemoteException {
		
		return execute(userAuth, serviceName, request, response, null);
	}

	/**
	 * Execute an ONS on the EJB interface
	 * @param userAuth User's username and password
	 * @param serviceName Name of the service
	 * @param request Request buffer which is sent to the MFS
	 * @param response Response buffer filled by the MFS
	 * @param encoding Encoding which must be used to decode the record
	 * 
	 */
	public StreamableObject execute(LogonInfo userAuth, String serviceName, StreamableObject request, StreamableObject response, String encoding)
		throws ApplicationException, ApplicationRemoteException {
		
		//Init all EJB if necessary
		if (false==ready) {
		    initEJB();
		}
		// Read once, since a MarshalException in another call may reset the field meanwhile
		ImsIco ejb = this.ejb;
		if (null == ejb) {
			throw new ApplicationException("IIOP communication is not yet ready");
		}
		  			
		StreamableObject rsp = null;

		try {
			//Execute the record on the EJB remote interface
			//To simplify use, the same function "execute" encapsulates
			// the service remote function name and the arguments (LogonInfo, ServiceName, Request, Response, Encoding)
			if (log.isInfoEnabled()) {
				long time = System.currentTimeMillis();
				 rsp = ejb.execute(userAuth, serviceName, request, response, encoding);
				log.info(new StringBuffer(";service call time;")
					.append(serviceName).append(";")
					.append(Long.toString(System.currentTimeMillis() - time)).toString());
			} else {
				 rsp = ejb.execute(userAuth, serviceName, request, response, encoding);
			}

			return rsp;
			
		} catch (MarshalException md) {
			//In case there is a problem on the remote stub
			//Reset the home for the next call to be sure the stub is newly created
			resetHome();
		
			String msg = md.getMessage();

			log.fatal(new StringBuffer("[Exception=").append(md.getClass().getName()).append("]")
				.append(" [message=").append(msg).append("]").toString(), md);
			throw new ApplicationException(msg);
			
		} catch (ApplicationRemoteException are) {
			log.fatal(new StringBuffer("[Exception=").append(are.getClass().getName()).append("]")
				.append(" [message=").append(are.getMessage()).append("]").toString(), are);
			throw are;	
			
		} catch (RemoteException e) {
			//Dig into the wrapped exceptions to report the original one
			Exception nestedEx = getNestedException(e);
			log.fatal(new StringBuffer("[Exception=").append(nestedEx.getClass().getName()).append("]")
				.append(" [message=").append(nestedEx.getMessage()).append("]").toString(), e);
			throw new ApplicationException(nestedEx.getMessage());
		}

	}

	/**
	 * @return Returns the ejb.
	 */
	public ImsIco getEjb() {
		return this.ejb;
	}

	/**
	 * @return Returns the name.
	 */ 
	public String getName() {
		return this.name;
	}

	/**
	 * @param aejb the ejb to set.
	 */
	public void setEjb(ImsIco aejb) {
		this.ejb = aejb;
	}

	/**
	 * @param aname a name to set.
	 */
	public void setName(String aname) {
		this.name = aname;
	}

	/**
	 * @return Returns the defaultProxy.
	 */
	static public RemoteProxy getDefaultProxy() {
		return defaultProxy;
	}
	
	/**
	 * 
	 * @param remoteException to dig to find application exception
	 * @return Exception the exception aggregated
	 */
	public Exception getNestedException(Exception remoteException) {
		
		// Follows RemoteException.detail, UnknownException.originalEx and EJBException's caused-by
		// chain down to the innermost Exception. For example, a RemoteException whose detail is an
		// EJBException caused by an SQLException yields the SQLException. A wrapped Throwable that
		// is not an Exception stops the search at its wrapper.
		Exception aggregatedException = null;

		if(remoteException instanceof RemoteException) {
			RemoteException re = (RemoteException) remoteException;
			
			if(null != re.detail) {
				try {
					Exception e = (Exception) re.detail;
					if(null != e) {
						aggregatedException = getNestedException(e);
					}
				} catch(ClassCastException cce) {
					aggregatedException = remoteException;
				}
			} else {
				aggregatedException = remoteException;
			}
		} else if (remoteException instanceof UnknownException) {
			
			UnknownException ue = (UnknownException) remoteException;
			
			if(null != ue.originalEx) {
				try {
					Exception e = (Exception) ue.originalEx;
					if(null != e) {
						aggregatedException = getNestedException(e);
					}
				} catch(ClassCastException cce) {
					aggregatedException = remoteException;
				}
			} else {
				aggregatedException = remoteException;
			}
		} else if (remoteException instanceof EJBException) {
			//EJBExceptions can carry a caused-by exception
			EJBException ee = (EJBException)remoteException;
			Exception e = ee.getCausedByException();
			if(null != e) {
				aggregatedException = getNestedException(e);
			} else {
				aggregatedException = remoteException;
			}			
		} else {
			aggregatedException = remoteException;
		}
		return aggregatedException;
	}

}
