package renault.imsico.ejb;

import cmetool.runtime.ImsRecord;
import cmetool.runtime.StreamableObject;
import cmetool.runtime.servlet.ApplicationRemoteException;
import cmetool.runtime.servlet.LogonInfo;

import com.ibm.connector2.ims.ico.IMSConnectionSpec;
import com.ibm.connector2.ims.ico.IMSInteractionSpec;
import com.ibm.connector2.ims.ico.IMSManagedConnectionFactory;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import renault.imsico.config.ConfigNames;
import renault.imsico.config.ServiceConfigException;
import renault.imsico.config.ServiceConfigurator;
import renault.imsico.config.XmlFactoryConfig;
import renault.imsico.config.XmlServiceConfig;

/**
 * IMS Connector Bean.
 * This is a session bean which does IMS access through the connector API. It may run
 * through the managed factories (provided by WAS configuration) or manage its own factory by
 * configuration files (dev mode) without accessing WAS resources.
 */
public class ImsIcoBean implements SessionBean {

    private SessionContext mySessionCtx;
    /** logging */
    private static final Log		log 		= LogFactory.getLog(ImsIcoBean.class);
    
	/** fields filled from configuration files */
    /** environment variable name */
    private transient String	ejbName	    = null;
    /** managed mode */
    private transient boolean  	ismanaged   = false;
	/** hostname of the COR server */
	private transient String	hostName 	= null;
	/** port number of the COR server */
    private transient String	portNumber	= null;
    /** COR server datastore name */
    private transient String	datastoreName= null;
    /** trace level */
    private transient int 		traceLevel	= 0;
    /** service map/ service name -> service description */
    private transient HashMap     serviceMap  = null;

	/**
	 * @see javax.ejb.SessionBean#getSessionContext()
	 */
	public SessionContext getSessionContext() {
		return mySessionCtx;
	}

	/**
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	public void setSessionContext(SessionContext ctx) {
        mySessionCtx = ctx;
        // Configuration and connection factories are loaded here, once per bean instance; any
        // configuration or lookup failure surfaces as an EJBException from this call.
        initConfig();
    }
    
    /**
     * Load and cache service description (XML file).
     * Load and cache the Connector ConnectionFactory (either in managed or dev mode from XML file).
     * 
     */
    private void initConfig() {
    	Context initialContext = null;

    	/** ------------------------------------------------------------------- */
    	/** ----------------------- Load environment variable ----------------- */
    	/** ------------------------------------------------------------------- */
        try {
            initialContext = new InitialContext();
            ejbName = (String)initialContext.lookup("java:comp/env/name");
        }
        catch(NamingException e)
        {
        	// A missing or failing "name" entry is not an error; ejbName is only used in the debug
        	// log below.
        	ejbName = null;
        }
        finally {
            try {
            	// Close failures are ignored; the looked-up value is already held.
            	if ( initialContext != null ) initialContext.close();
            } catch(NamingException e) {}        	
        }
        if ( log.isDebugEnabled() )
        	log.debug(new StringBuffer("EJB environment variable [name=").append(ejbName).append("]").toString());
        
        /** ------------------------------------------------------------------- */
        /** -------------- Load service configuration -------------------------  */
        /** ------------------------------------------------------------------- */        
        ServiceConfigurator config = null;
        try {
	         config = ServiceConfigurator.getServiceConfigurator();
        } catch(ServiceConfigException e) {
        	// A missing or unreadable service configuration stops the bean from being set up.
        	throw new EJBException(new ApplicationRemoteException(e.getMessage()));
        }
        XmlFactoryConfig factoryConfObj = config.getFactoryConfig();
        
        /** -----------------------------------------------------------------------------------
         *  -------------- Check the mode to run the IMS Connector Factory -------------------- 
         *  -------------- managed / unmanaged (from the properties file) --------------------
         *  -----------------------------------------------------------------------------------
         */     
        if (factoryConfObj == null) {
        	// With no factory configuration the bean always runs through container-managed
        	// factories.
        	ismanaged = true;
        } else {
	        // Only the exact value "false" selects unmanaged mode; any other value keeps managed
	        // mode and leaves hostName, portNumber, datastoreName and traceLevel unset.
	        if (factoryConfObj.getIsmanaged().equals("false") ) {
	        	ismanaged = false;
	        	hostName = factoryConfObj.getHostName();
	        	portNumber = factoryConfObj.getPortNumber();
	        	datastoreName = factoryConfObj.getDatastoreName();
	        	try {
	        		// A missing or non-numeric trace level falls back to 0.
	        		traceLevel = Integer.parseInt(factoryConfObj.getTraceLevel());
	        	} catch(NumberFormatException e) {
	        		// use default
	        		traceLevel = 0;        		
	        	}
		        log.warn("System property [ismanaged] is set to false, application will not run through connector managed factories");
	        }
	        else ismanaged = true;
        }
        /** ---------------------------------------------------------------------------------------
         *  -------------------- Create map for service definitions -------------------------------
         *  ---------------------------------------------------------------------------------------
         */
        HashMap xmlmap = config.getServiceMap();
        // Rebuilt on every initConfig call, so each instance holds its own service cache keyed by
        // service name.
        serviceMap = new HashMap(xmlmap.size());

        /** ---------------------------------------------------------------------------------------
         *  -------------------- Create Connector Factory ----------------------------------------
         *  ---------------------------------------------------------------------------------------
         */
        HashMap factorymap = new HashMap();
        XmlServiceConfig svcConfObj = null;
        ServiceConfig service = null;
        // Declared outside the loop so that in unmanaged mode the factory made for the first
        // service carries over to every later one, giving a single factory; in managed mode it is
        // reassigned from factorymap on each pass.
        ConnectionFactory connFactory = null;
        // loop through service map
        for ( Iterator list = xmlmap.values().iterator(); list.hasNext(); )
        {
        	svcConfObj = (XmlServiceConfig) list.next();

			if ( log.isDebugEnabled() )
			  log.debug(new StringBuffer("load configuration for service [name=").append(svcConfObj.getName()).append("]").toString());

        	// Create service description
        	service = new ServiceConfig();

        	// get name value
        	service.setName(svcConfObj.getName());

        	// get trancode value
        	service.setTranName(svcConfObj.getTranName());

        	// get timeout value
        	service.setTimeout(svcConfObj.getTimeout());

        	// set the remote service name (ENS service)
        	if ( svcConfObj.getRemoteServiceName() != null )
            	service.setRemoteServiceName(svcConfObj.getRemoteServiceName());
			else
            	service.setRemoteServiceName(svcConfObj.getName());
        	
        	// set the factory web reference name        	
        	if ( svcConfObj.getFactoryRefName() != null )
        		service.setFactoryRefName(svcConfObj.getFactoryRefName());
        	else
	        	service.setFactoryRefName(ConfigNames.FACTORY_DEFAULT_REFNAME);
        	
        	// In managed mode each distinct reference name is looked up once; for example, three
        	// services all on the default "ims/Factory" share one lookup and one factory.
        	if ( ismanaged ) {
        		// reuse factory if possible
        		connFactory = (ConnectionFactory)factorymap.get(service.getFactoryRefName());
        		if ( connFactory == null ) {
	        		connFactory = lookupRefFactory(service.getFactoryRefName());
	        		// store factory in a map
	        		factorymap.put(service.getFactoryRefName(), connFactory);
        		}
        	} 
        	else {
	        	// ims connector factory bean (from configuration file and properties file )
	        	// a single factory is created for all services
	        	if ( connFactory == null )
	        		connFactory = createManagedFactory();
        	}
        	// An entry with the same service name replaces the earlier one.
        	service.setRefFactory(connFactory);
        	// store the service description in the cache
        	serviceMap.put(service.getName(), service);
        }
    }

    /**
     * Looks up a factory reference name (defined by the enterprise bean mapping).
     *
     * @param refName the reference name (defined by the enterprise bean mapping). 
     * @return the factory associated
     */
    private ConnectionFactory lookupRefFactory(String refName) {
    	ConnectionFactory connFactory = null;
    	Context initialContext = null;
    	Object obj = null;
    	
    	try {
    		// Factory lookup
            initialContext = new InitialContext();
            // The reference name is relative to the component environment; for example,
            // "ims/Factory" becomes "java:comp/env/ims/Factory".
            obj = initialContext.lookup(new StringBuffer("java:comp/env/").append(refName).toString());
            connFactory = (ConnectionFactory) obj;
        }
        catch(NamingException e) {
            // The root cause is logged when present because the naming exception's own message
            // often lacks the underlying reason.
            if (e.getRootCause() != null) {
				log.fatal(new StringBuffer("lookup reference failed [reference=").append(refName)
				.append("][exception=").append(e.getClass().getName())
				.append("][message=").append(e.getMessage())
				.append("][rootcause=").append(e.getRootCause().getClass().getName())
				.append("][rootmessage=").append(e.getRootCause().getMessage()).append("]")
				.toString());
            } else {
				log.fatal(new StringBuffer("lookup reference failed [reference=").append(refName)
				.append("][exception=").append(e.getClass().getName())
				.append("][message=").append(e.getMessage())
				.append("]").toString());
            }
            // Lookup failure aborts initConfig, so no service map is built for this instance.
            throw new EJBException(new ApplicationRemoteException(e.getMessage()));            
        } catch(ClassCastException e) {
			// obj is never null here, because casting null does not throw ClassCastException.
			log.fatal(new StringBuffer("ClassCastException [object=").append(obj.getClass().getName())
			.append("][message=").append(e.getMessage()).append("]").toString());
	        throw new EJBException(new ApplicationRemoteException(e.getMessage()));            
        }
        finally {
        	try {
        		if ( initialContext != null ) initialContext.close();
        	}catch(NamingException e) {}
        }
        
        return connFactory;
    }
    
    /**
     * Manage the creation of the connector Factory first value and values of hostName, portNumber 
     * and datastoreName come from a configuration file.
     * Note that this method will not be used when the connector run in Managed mode.
     * 
     * @return  Connector resource factory
     */
    private ConnectionFactory createManagedFactory()
    {
    	ConnectionFactory connFactory = null;

		// ims connector factory bean
		IMSManagedConnectionFactory imsMgdCf = new IMSManagedConnectionFactory();
		try {
			// host name parameter
			imsMgdCf.setHostName(hostName);
			// port number parameter
			imsMgdCf.setPortNumber(new Integer(portNumber));
			// ims datastorename parameter
			imsMgdCf.setDataStoreName(datastoreName);
			// trace level parameter
			imsMgdCf.setTraceLevel(new Integer(traceLevel));
			// to trace output to standard error
			imsMgdCf.setLogWriter(new PrintWriter(System.err));
			
			// create the unmanaged factory
	   		connFactory = (ConnectionFactory) imsMgdCf.createConnectionFactory();
        	// The factory is created only once per instance, because the caller keeps the first
        	// result for all services.
        	return connFactory;
		} catch(ResourceException e) {
            throw new EJBException(new ApplicationRemoteException(e.getMessage()));
        }
    }
    
    public void ejbActivate() {}
    
    /**
     * Nothing to do here; configuration is already loaded in setSessionContext.
     */
    public void ejbCreate() throws CreateException  {	}
   	
    public void ejbPassivate() {}
   
    public void ejbRemove() {}

    /**
	 * @see renault.imsico.ejb.ImsIco#execute(LogonInfo, String, StreamableObject, StreamableObject, String)
	 */
	public StreamableObject execute(LogonInfo userAuth, String serviceName, StreamableObject request, StreamableObject response, String encoding)
		throws ApplicationRemoteException
    {
    	Interaction interaction = null;
    	Connection connection = null;
    	String remoteSvcName = null;
    	String tranName = null;
    	    	
    	try {
    		/** ---------------------------------------------------------------------------------------
    		 * preconditions 
    		 * ---------------------------------------------------------------------------------------
    		 */
    		if ( userAuth == null )
				throw new ApplicationRemoteException("LogonInfo parameter is null");
    		
    		// Each required argument is checked before any IMS resource is acquired, so these
    		// failures need no cleanup beyond the finally block.
    		if ( serviceName == null )
				throw new ApplicationRemoteException("serviceName parameter is null");
    		if ( request == null )
				throw new ApplicationRemoteException("StreamableObject request parameter is null");
    		if ( response == null )
				throw new ApplicationRemoteException("StreamableObject response parameter is null");
    		
    		// get record informations (ENS service name, Trancode name)
    		ServiceConfig currentService = (ServiceConfig) serviceMap.get(serviceName);
    		if ( currentService == null ) {
    			// Set to empty strings so the failure log below shows empty values rather than
    			// null for an unknown service.
    			remoteSvcName = "";
    			tranName = "";
    			String msg = new StringBuffer("service definition [name=").append(serviceName)
    			.append("] not found in configuration file").toString();
				throw new ApplicationRemoteException(msg);
    		}
    		else {
	        	remoteSvcName = currentService.getRemoteServiceName();
	        	tranName = currentService.getTranName();
    		}
	        // record Object
	        ImsRecord record = new ImsRecord();

	        // Encoding management (only when an encoding is given)
	        if ( encoding != null ) {
	        	// Without an encoding the record keeps its own default.
	        	record.setEncoding(encoding);
	        }
	        record.setService(remoteSvcName);
	    	// The same user is set on the record and on the connection spec below.
	    	record.setUser(userAuth.getUser());
	        record.setRequest(request);
	        record.setResponse(response);
	    	record.setInzz((short) 0);
	    	record.setIntrcd(tranName);
	    	
	        // connection spec object
	        IMSConnectionSpec connectionSpec = new IMSConnectionSpec();
	        connectionSpec.setUserName(userAuth.getUser());
	        connectionSpec.setPassword(userAuth.getPassword());
	        connectionSpec.setGroupName("");

	        // interaction spec object
	        IMSInteractionSpec interactionSpec = new IMSInteractionSpec();
	        // A zero or negative timeout leaves the interaction spec's own execution timeout in
	        // place.
	        if ( currentService.getTimeout() > 0 ) 
		        interactionSpec.setExecutionTimeout(currentService.getTimeout());

	        // get configured factory
	    	ConnectionFactory connFactory = currentService.getRefFactory();
	    	
	        // get the connection to IMS
	        connection = connFactory.getConnection(connectionSpec);
	
	        // call the ENS service
	        interaction = connection.createInteraction();	        
	        // The same record is both input and output, so the return code and message are read
	        // from it afterwards.
	        interaction.execute(interactionSpec, record, record);
    		
	        // check the return code and message
	        int rc = record.getReturnCode();
	        // Zero is success; a positive code is reported with its reason, a negative one with
	        // the return message alone.
	        if (rc > 0) 
				throw new ApplicationRemoteException(new StringBuffer("ONS return code KO [rc=")
				.append(rc).append("] [return reason=")
				.append(record.getReturnMessage()).append("]").toString());
			if (rc < 0)
				throw new ApplicationRemoteException(record.getReturnMessage());
        } 
        catch(ApplicationRemoteException e) {
        	log.fatal(new StringBuffer("interaction.execute() failed [service-name=")
        	.append(serviceName).append("][TranName=").append(tranName).append("]")
        	.append("[remote-service-name=").append(remoteSvcName).append("]")
        	.append("[reason=").append(e.getMessage()).append("]")
        	.toString(), e);
        	throw e;        	
        }
        catch(ResourceException e) {
        	String msg = null;
        	// The caller gets the linked exception's message when there is one, otherwise the
        	// ResourceException's own message; both are logged.
        	if ( e.getLinkedException() != null ) {
        		msg = e.getLinkedException().getMessage();
				log.fatal(new StringBuffer("interaction.execute() failed [service-name=").append(serviceName).append("]")
				.append("[tranName=").append(tranName).append("]")
				.append("[remote-service-name=").append(remoteSvcName).append("]")
				.append("[reason=").append(e.getMessage()).append("]")
				.append("[rootexception=").append(e.getLinkedException().getClass().getName()).append("]")
				.append("[rootmessage=").append(e.getLinkedException().getMessage()).append("]")
				.toString(), e);
        	} else {
        		msg = e.getMessage();
				log.fatal(new StringBuffer("interaction.execute() failed [service-name=").append(serviceName).append("]")
				.append("[tranName=").append(tranName).append("]")        		
				.append("[remote-service-name=").append(remoteSvcName).append("]")
				.append("[reason=").append(e.getMessage()).append("]")
				.toString(), e);
        	}
        	// set the application exception
			throw new ApplicationRemoteException(msg);
        }
		catch(Exception e) {
			log.fatal(new StringBuffer("interaction.execute() failed [service-name=").append(serviceName).append("]")
			.append("[tranName=").append(tranName).append("]")
			.append("[remote-service-name=").append(remoteSvcName).append("]")
			.append("[exception=").append(e.getClass().getName()).append("]")
			.append("[message=").append(e.getMessage()).append("]")
			.toString(), e);
			// Only the message reaches the caller; the original exception type and stack are kept
			// in the log.
			throw new ApplicationRemoteException(e.getMessage());			
        }
		finally {
			// Runs on success and on every failure path; either argument may still be null if the
			// failure came before it was created.
			closeConnection(interaction, connection);
        }
        // return value is the response parameter
        return response;
    }

    /**
     * Close all ressources: interaction then connection.
     * 
     * @param interaction Interaction object (may be null)
     * @param connection Connection object (may be null)
     */
	private void closeConnection(Interaction interaction, Connection connection)
	{
		// The interaction is closed before its connection; close failures are only logged so they
		// never replace the call's result or exception.
		if (interaction != null) { 
    		try {
    			interaction.close(); 
    		}catch(ResourceException e)
    		{
    			log.warn(new StringBuffer("cannot close Interaction [resource=").append(interaction.getClass().getName())
	    			.append("][exception=").append(e.getClass().getName())
	    			.append("][message=").append(e.getMessage()).append("]").toString());
    		}
        }
    	if (connection != null) {
    		try {
    			connection.close();
    		}catch(ResourceException e){
    			log.warn(new StringBuffer("cannot close Connection [resource=").append(connection.getClass().getName())
    			.append("][exception=").append(e.getClass().getName())
    			.append("][message=").append(e.getMessage()).append("]").toString());
    		}
    	}	        		
    	interaction = null;
    	connection = null;
	}
	
    /**
     * Private utility class used to define service properties.
     */
    private class ServiceConfig
    {
		private String name           	  = null;
		private String tranName           	  = null;
		private String remoteServiceName  = null;
		private String factoryRefName 	  = null;
		/**
		 * -1 means unset, so no explicit execution timeout is applied.
		 */
		private int timeout               = -1;		
		private ConnectionFactory refFactory = null;

		/** accessor methode */
		public String getFactoryRefName() {
			return factoryRefName;
		}
	
		/** accessor methode */
		public String getName() {
			return name;
		}

		/** accessor methode */
		public ConnectionFactory getRefFactory() {
			return refFactory;
		}

		/** accessor methode */
		public String getRemoteServiceName() {
			return remoteServiceName;
		}

		/** accessor methode */
		public String getTranName() {
			return tranName;
		}

		/**
		 * Gets the timeout.
		 * @return Returns a int
		 */
		public int getTimeout() {
			return timeout;
		}

		/** accessor methode */
		public void setFactoryRefName(String factoryRefName) {
			this.factoryRefName = factoryRefName;
		}
	
		/** accessor methode */
		public void setName(String name) {
			this.name = name;
		}

		/** accessor methode */
		public void setRefFactory(ConnectionFactory refFactory) {
			this.refFactory = refFactory;
		}

		/** accessor methode */
		public void setRemoteServiceName(String remoteServiceName) {
			this.remoteServiceName = remoteServiceName;
		}
		
		/** accessor methode */
		public void setTranName(String tranName) {
			this.tranName = tranName;
		}

		/**
		 * Sets the timeout.
		 * @param timeout The timeout to set
		 */
		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}
    }
}
