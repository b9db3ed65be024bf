package renault.imsico.client;

import cmetool.runtime.ImsRecord;
import cmetool.runtime.StreamableObject;
import cmetool.runtime.StreamableProxyInterface;
import cmetool.runtime.servlet.ApplicationException;
import cmetool.runtime.servlet.ApplicationRemoteException;
import cmetool.runtime.servlet.LogonInfo;

import com.ibm.connector2.ims.ico.IMSConnectionSpec;
import com.ibm.connector2.ims.ico.IMSInteractionSpec;
import com.ibm.connector2.ims.ico.IMSManagedConnectionFactory;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.servlet.ServletConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import renault.imsico.config.ConfigNames;
import renault.imsico.config.ServiceConfigException;
import renault.imsico.config.ServiceConfigurator;
import renault.imsico.config.XmlFactoryConfig;
import renault.imsico.config.XmlServiceConfig;

/**
 * 
 * <p><b>Description :</b><br>
 * This proxy executes IMS records through the IMS connector.
 * <p>
 * <b>Informations :</b><br>
 * The configuration is loaded by the first executed call.
 * This configuration come from the ServiceConfigurator.
 * 
 */
public class LocalProxy implements StreamableProxyInterface {
	static protected Log log = LogFactory.getLog(LocalProxy.class);
	
	//default proxy
	private static LocalProxy defaultProxy = new LocalProxy();
	
	private volatile boolean ready = false;
	private boolean ismanaged = false;
	private String hostName = null;
	private String portNumber = null;
	private String datastoreName = null;
	private int traceLevel=0;
	private HashMap serviceMap = null;
	
	/**
	 * Local class with all config
	 * 
	 */
	private class ServiceConfig {
		private String name = null;
		private String tranName = null;
		private String remoteServiceName = null;
		private String factoryRefName = null;
		private int timeout = -1;
		private ConnectionFactory refFactory = null;
		
		/**
		 * @return Returns the name.
		 */
		public String getName() {
			return name;
		}
		/**
		 * @return Returns the tranName.
		 */
		public String getTranName() {
			return tranName;
		}
		/**
		 * @return Returns the remoteServiceName.
		 */
		public String getRemoteServiceName() {
			return remoteServiceName;
		}
		/**
		 * @return Returns the timeout.
		 */
		public int getTimeout() {
			return timeout;
		}
		
		/**
		 * @param aname The name to set.
		 */
		public void setName(String aname) {
			this.name = aname;
		}
		/**
		 * @param atranName The tranName to set.
		 */
		public void setTranName(String atranName) {
			this.tranName = atranName;
		}
		/**
		 * @param aremoteServiceName The remoteServiceName to set.
		 */
		public void setRemoteServiceName(String aremoteServiceName) {
			this.remoteServiceName = aremoteServiceName;
		}
		/**
		 * @param atimeout The timeout to set.
		 */
		public void setTimeout(int atimeout) {
			this.timeout = atimeout;
		}
		/**
		 * @return the factoryRefName
		 */
		public String getFactoryRefName() {
			return factoryRefName;
		}
		/**
		 * @return the refFactory
		 */
		public ConnectionFactory getRefFactory() {
			return refFactory;
		}
		/**
		 * @param factoryRefName the factoryRefName to set
		 */
		public void setFactoryRefName(String factoryRefName) {
			this.factoryRefName = factoryRefName;
		}
		/**
		 * @param refFactory the refFactory to set
		 */
		public void setRefFactory(ConnectionFactory refFactory) {
			this.refFactory = refFactory;
		}
	}
	
	/**
	 * Constructor
	 * No configuration forced at this point
	 *
	 */
	public LocalProxy() {
		
	}
	

	/**
	 * Initialize the proxy with the servlet config
	 * 
	 * @param configuration servlet configuration
	 */
	public LocalProxy(ServletConfig configuration) {
		//nothing to do for now
	}

	
	/**
	 * Init configuration only when the first call is done
	 *
	 */
	private void initConfig() throws ServiceConfigException {
		// Locks on this instance and checks ready again inside, so several first calls arriving
		// together load the configuration only once.
		synchronized(this) {
			
			if (true==ready)
				return;

			ServiceConfigurator config = ServiceConfigurator.getServiceConfigurator();
			XmlFactoryConfig factoryConfObj = config.getFactoryConfig();

			// No factory section means managed mode. Only the exact string "false" selects the
			// unmanaged path; any other value stays managed.
			if (null == factoryConfObj) {
				ismanaged = true;	
			} else if (factoryConfObj.getIsmanaged().equals("false")) {
				ismanaged = false;
				hostName = factoryConfObj.getHostName();
				portNumber = factoryConfObj.getPortNumber();
				datastoreName = factoryConfObj.getDatastoreName();
				try {
					// A non-numeric or missing trace level falls back to 0, since Integer.parseInt
					// also throws NumberFormatException on null.
					traceLevel = Integer.parseInt(factoryConfObj.getTraceLevel());
				} catch (NumberFormatException nfe) {
					traceLevel = 0;
				}
			
				log.warn("System property [ismanaged] is set to false, application will not run through connector managed factories");
			} else {
				ismanaged = true;	
			}
			
			//Get map of all services
			HashMap xmlmap = config.getServiceMap();
			serviceMap = new HashMap(xmlmap.size());
			
			
			//Iterate on all defined XML services to store them on the current Proxy
			XmlServiceConfig svcConfObj = null;
			// Declared outside the loop so that, when not managed, the first factory built is
			// reused by every service and each service's factory reference name is ignored.
			ConnectionFactory connFactory = null;
			// Caches one JNDI lookup per reference name, so services sharing a reference name
			// share one ConnectionFactory.
			HashMap factorymap= new HashMap();
			for(Iterator list = xmlmap.values().iterator(); list.hasNext();) {
				svcConfObj = (XmlServiceConfig)list.next();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("load configuration for service [name=").append(svcConfObj.getName()).append("]").toString());			
				}
				ServiceConfig service = new ServiceConfig();
				service.setName(svcConfObj.getName());
				service.setTranName(svcConfObj.getTranName());
				service.setTimeout(svcConfObj.getTimeout());
				// Without an explicit remote service name, the local service name is sent to IMS.
				if (null != svcConfObj.getRemoteServiceName()) {
					service.setRemoteServiceName(svcConfObj.getRemoteServiceName());	
				} else {
					service.setRemoteServiceName(svcConfObj.getName());	
				}
				
				//if factory ref name not set, set default one
				if (null != svcConfObj.getFactoryRefName()) {
					service.setFactoryRefName(svcConfObj.getFactoryRefName());
				} else {
					// The default reference resolves to "java:comp/env/ims/Factory" in
					// lookupRefFactory.
					service.setFactoryRefName(ConfigNames.FACTORY_DEFAULT_REFNAME);
				}

				//get a factory reference (one per reference name if managed - a single shared one if not managed)
				if(true==ismanaged) {
					connFactory = (ConnectionFactory)factorymap.get(service.getFactoryRefName());
					if (null==connFactory) {
						connFactory = lookupRefFactory(service.getFactoryRefName());
						factorymap.put(service.getFactoryRefName(), connFactory);
					}
				} else {
					if (null==connFactory) {
						try {
							connFactory = createManagedFactory();
						} catch(ResourceException resrcEx) {
							throw new ServiceConfigException(
								new StringBuffer("can't create ConnectionFactory, [reason=")
									.append(resrcEx.getMessage()).append("]").toString());
						}
					}
				}
				
				service.setRefFactory(connFactory);
				
				// Keyed by service name, so a later entry with the same name replaces an earlier
				// one.
				serviceMap.put(service.getName(), service);
			}

			// Set only after every service has been loaded, so a failure partway leaves ready
			// false and the next call rebuilds the whole service map from the start.
			ready = true;
		}
	}
	
	/**
	 * Lookup the reference factory for a given service 
	 * @param reference Reference name for a given factory
	 * @throws ServiceConfigException
	 */
	private ConnectionFactory lookupRefFactory(String reference) throws ServiceConfigException {
		
		ConnectionFactory connFactory = null;
		Context initialContext = null;
		Object obj = null;
		
		try {
			initialContext = new InitialContext();
			obj = initialContext.lookup(new StringBuffer("java:comp/env/").append(reference).toString());
			connFactory = (ConnectionFactory) obj;
		} catch (NamingException namingEx) {
			if (null != namingEx.getRootCause()) {
				log.fatal(new StringBuffer("lookup reference failed [reference=")
					.append(reference).append("]")
					.append("[exception=").append(namingEx.getClass().getName()).append("]")
					.append("[message=").append(namingEx.getMessage()).append("]")
					.append("[rootcause=").append(namingEx.getRootCause().getClass().getName()).append("]")
					.append("[rootmessage=").append(namingEx.getRootCause().getMessage()).append("]")
					.toString());
			} else {
				log.fatal(new StringBuffer("lookup reference failed [reference=")
					.append(reference).append("]")
					.append("[exception=").append(namingEx.getClass().getName()).append("]")
					.append("[message=").append(namingEx.getMessage()).append("]")
					.toString());
			}
			throw new ServiceConfigException(namingEx.getMessage());
		} catch (ClassCastException castEx) {
			log.fatal(new StringBuffer("ClassCastException [object=")
				.append(obj.getClass().getName()).append("]")
				.append("[message=").append(castEx.getMessage()).append("]")
				.toString());
			throw new ServiceConfigException(castEx.getMessage());
		} finally {
			if (null != initialContext) {
				try {
					initialContext.close();
				} catch (NamingException namingEx) {
					//can't do anything 
				}
			}
		}
		return connFactory;
	}

	/**
	 * Create a managed resource in a non managed environment
	 * @throws ResourceException
	 */
	private ConnectionFactory createManagedFactory() throws ResourceException {
		
		ConnectionFactory connFactory = null;
		
		IMSManagedConnectionFactory imsMgdCf = new IMSManagedConnectionFactory();
  		imsMgdCf.setHostName(hostName);
  		// A non-numeric port throws NumberFormatException here, not ResourceException, so it is
  		// not turned into a ServiceConfigException by initConfig.
  		imsMgdCf.setPortNumber(new Integer(portNumber));
  		imsMgdCf.setDataStoreName(datastoreName);
  		imsMgdCf.setTraceLevel(new Integer(traceLevel));
  		// Connector trace output goes to standard error.
  		imsMgdCf.setLogWriter(new PrintWriter(System.err));
		connFactory = (ConnectionFactory) imsMgdCf.createConnectionFactory();
		return connFactory;
	}
	
	/**
	 * Execute an ONS to the MFS service
	 * @param userAuth User's username and password
	 * @param serviceName Name of the service
	 * @param request Request buffer which is sent to the MFS
	 * @param response Response buffer filled by the MFS
	 */
	public StreamableObject execute(LogonInfo userAuth, String serviceName, StreamableObject request, StreamableObject response)
		throws ApplicationException, ApplicationRemoteException {
		
		return execute(userAuth, serviceName, request, response, null);
	}

	public StreamableObject execute(LogonInfo userAuth, String serviceName, StreamableObject request, StreamableObject response, String encoding)
		throws ApplicationException, ApplicationRemoteException {

		// The configuration is loaded lazily on the first call, and load errors reach the caller
		// as ApplicationException. This runs before the argument checks, so a broken configuration
		// is reported even for bad arguments.
		if (false==ready) {
			try {
				initConfig();
			} catch(ServiceConfigException svcEx) {
				throw new ApplicationException(svcEx.getMessage());
			}
		} 

		if (null == userAuth) {
			throw new ApplicationException("LogonInfo parameter is null");
		}
		if (null == serviceName) {
			throw new ApplicationException("serviceName parameter is null");
		}
		if (null == request) {
			throw new ApplicationException("StreamableObject request parameter is null");
		}
		if (null == response) {
			throw new ApplicationException("StreamableObject response parameter is null");
		}
		
		//Store the user current service to simplify the code
		//Get it from the configuration
		ServiceConfig currentService = (ServiceConfig)serviceMap.get(serviceName);
		if (null == currentService) {
			throw new ApplicationException(
				new StringBuffer("Service [")
					.append(serviceName).append("] not found in configuration file").toString());
		}

		Connection connection = null;
		Interaction interaction = null;
		
		try {
			ImsRecord record = new ImsRecord();
		
			if (null != encoding) {
				record.setEncoding(encoding);
			}
		
			record.setService(currentService.getRemoteServiceName());
			record.setUser(userAuth.getUser());
			record.setRequest(request);
			record.setResponse(response);
			record.setInzz((short)0);
			record.setIntrcd(currentService.getTranName());

			//Set a IMSConnectionSpec
			IMSConnectionSpec connSpec = new IMSConnectionSpec();
			connSpec.setUserName(userAuth.getUser());
			connSpec.setPassword(userAuth.getPassword());
			connSpec.setGroupName("");

			//Get a connection through the factory. 
			ConnectionFactory connFactory = currentService.getRefFactory();
			connection = connFactory.getConnection(connSpec);
			
			//Create an Interaction
			interaction = connection.createInteraction();
    		            	

			//Set the IMSInteractionSpec
			//It is possible to set a timeout value else default value if used
			IMSInteractionSpec interactionSpec = new IMSInteractionSpec();
			// Only a positive timeout is applied. The default -1, or 0, leaves the connector's own
			// default execution timeout.
			if (0 < currentService.getTimeout()) {
				interactionSpec.setExecutionTimeout(currentService.getTimeout());
			}
			
			//Call the interaction execute on the JCA connector
			if (log.isInfoEnabled()) {
				long time = System.currentTimeMillis();
				// The same record is both input and output, so the connector writes the reply
				// through it into the response object the caller passed in.
				interaction.execute(interactionSpec, record, record);
				log.info(new StringBuffer(";service call time;")
					.append(serviceName).append(";")
					.append(Long.toString(System.currentTimeMillis() - time)).toString());
			} else {
				interaction.execute(interactionSpec, record, record);
			}

			int rc = record.getReturnCode();
			// Only return code 0 is a success. A positive code is reported with its reason, and a
			// negative one with the return message alone.
			if (rc > 0 ) {
				throw new ApplicationException(
					new StringBuffer("ONS return code KO [rc=").append(rc)
						.append("] [return reason=").append(record.getReturnMessage()).append("]")
						.toString());
			} else if (rc < 0) {
				throw new ApplicationException(record.getReturnMessage());
			}
     	
     	
		} catch(ResourceException resourceE) {
			String msg = null;
			//In case the exception is a linked exception, display it.
			if (null != resourceE.getLinkedException())	{
				msg = resourceE.getLinkedException().getMessage();
				
				log.fatal(new StringBuffer("interaction.execute() failed")
					.append(" [service-name=").append(serviceName).append("]")
					.append("[TranName=").append(currentService.getTranName()).append("]")
					.append("[remote-service-name=").append(currentService.getRemoteServiceName()).append("]")
					.append("[reason=").append(resourceE.getMessage()).append("]")
					.append("[rootexception=").append(resourceE.getLinkedException().getClass().getName()).append("]")
					.append("[rootmessage=").append(resourceE.getLinkedException().getMessage()).append("]")
					.toString(), resourceE);
			} else {
				msg = resourceE.getMessage();

				log.fatal(new StringBuffer("interaction.execute() failed")
					.append(" [service-name=").append(serviceName).append("]")
					.append("[TranName=").append(currentService.getTranName()).append("]")
					.append("[remote-service-name=").append(currentService.getRemoteServiceName()).append("]")
					.append("[reason=").append(resourceE.getMessage()).append("]")
					.toString(), resourceE);
			}
			
			throw new ApplicationException(msg);

		} catch (Exception e) {
			log.fatal(new StringBuffer("interaction.execute() failed")
				.append(" [service-name=").append(serviceName).append("]")
				.append("[tranName=").append(currentService.getTranName()).append("]")
				.append("[remote-service-name=").append(currentService.getRemoteServiceName()).append("]")
				.append("[exception=").append(e.getClass().getName()).append("]")
				.append("[message=").append(e.getMessage()).append("]")
				.toString(), e);
			throw new ApplicationException(e.getMessage());
		} finally {
			// Runs on success and on every failure path, so each call releases its interaction and
			// connection.
			closeConnection(interaction, connection);
		}

		// Returns the same response instance the caller supplied, now filled by the interaction.
		return response;
		
	}
	
	private void closeConnection(Interaction interaction, Connection connection) {
		
     	//Close the connection and interaction objects
    	if (null != interaction) {
    		try {
    			interaction.close();
    		} catch(ResourceException resourceEx) {
    			log.warn(new StringBuffer("cannot close Interaction")
    				.append("[resource=").append(interaction.getClass().getName()).append("]")
    				.append("[exception=").append(resourceEx.getClass().getName()).append("]")
    				.append("[message=").append(resourceEx.getMessage()).append("]")
    				.toString());
    		}
     	}

		if (null != connection) {
			try {
				connection.close();
			} catch(ResourceException resourceEx) {
				log.warn(new StringBuffer("cannot close Connection")
					.append("[resource=").append(connection.getClass().getName()).append("]")
					.append("[exception=").append(resourceEx.getClass().getName()).append("]")
					.append("[message=").append(resourceEx.getMessage()).append("]")
					.toString());
			}
		}
    	
		interaction = null;
		connection = null;
		
	}
	
	/**
	 * @return Returns the defaultProxy.
	 */
	static public LocalProxy getDefaultProxy() {
		return defaultProxy;
	}

}
