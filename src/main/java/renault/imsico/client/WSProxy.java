/*
 * Sends a streamable request to a remote web service and parses the reply into a streamable
 * response. The first execute call loads per-service settings and pool limits from the
 * configurator into serviceMap and builds a bounded pool of service locators. After that setup,
 * each call checks its arguments and the named service's settings, builds an http URL, and
 * serializes the request behind a fixed-width text header. It then borrows a locator, calls the
 * remote method with the caller's credentials, and gives the locator back. Finally it drops the
 * 32-character reply header and reads the rest into the response. The volatile ready flag and the
 * synchronized initConfig ensure that serviceMap and pool are built once, and every call on the
 * instance then shares them.
 */
package renault.imsico.client;

import cmetool.runtime.StreamableObject;
import cmetool.runtime.StreamableProxyInterface;
import cmetool.runtime.servlet.ApplicationException;
import cmetool.runtime.servlet.ApplicationRemoteException;
import cmetool.runtime.servlet.LogonInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.xml.rpc.Stub;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.commons.pool.impl.GenericObjectPoolFactory;

import renault.acsmigration.client.ClientAcsMigration;
import renault.acsmigration.client.ClientAcsMigrationServiceLocator;
import renault.imsico.config.ServiceConfigException;
import renault.imsico.config.ServiceConfigurator;
import renault.imsico.config.XmlServiceConfig;
import renault.imsico.config.XmlWSFactoryConfig;

/**
 * WS proxy object that interfaces calling service to an ACS migration web service.
 */
public class WSProxy implements StreamableProxyInterface {

    // logger
    protected static Log log = LogFactory.getLog(WSProxy.class);

    /*
     * the default proxy
     */
    private static WSProxy defaultProxy = new WSProxy();

    /*
     * a started flag
     */
    private volatile boolean ready = false;

    /*
     * default encoding for fixed part of the streaming process
     */
    private static final String DEFAULT_ENCODING = "Cp297"; 

    /*
     * constant parts in the request
     */
    private static final String ACS_TYPE = "01";
    /**
     * Fixed field placed after the padded remote service name in every request header; with the
     * type, two 8-character padded names and the 8-blank ender it makes a 32-character header.
     */
    private static final String ACS_LENGTH = "032000";
    /**
     * Eight blanks that close the header, just before the streamed request body.
     */
    private static final String ACS_ENDER = "        ";

    // service configuration
    private HashMap serviceMap = null;

    // pool
    private ObjectPool pool;

    // object factory
    private static class AcsClientFactory extends BasePoolableObjectFactory {

        //
        // parent WSProxy instance
        //
        final WSProxy owner;

        /**
         * The owner reference is stored at construction; the pool is created in initConfig with
         * this factory.
         */
        AcsClientFactory(WSProxy proxy) {
            this.owner = proxy;
        }

        /**
         * Only makeObject is overridden, so validation, activation, passivation and destruction
         * keep the no-op defaults of BasePoolableObjectFactory and a locator is reused as is after
         * each return.
         */
        public Object makeObject() throws Exception {
            // return an handle on our port adapter
            return new ClientAcsMigrationServiceLocator();
        }
    }//-- end static private AcsClientFactory class

        // pool settings
        private int maxActive = 10;     // same as pool size
        /**
         * Longest time, in milliseconds, that borrowObject blocks when maxActive locators are
         * already out; initConfig replaces this and the two sibling values when a factory
         * configuration exists.
         */
        private int maxWait = 30000;    // in ms, like max timeout
        /**
         * GenericObjectPool treats a negative maxIdle as no limit, so returned locators are never
         * discarded for being idle.
         */
        private int maxIdle = -1 ;      // no limit to the number of idle instances

    /*
     * service descriptor inner class 
     */
    private class ServiceConfig {
        private String name = null;
        private String tranName = null;
        /**
         * Name sent in the request header instead of the lookup name; initConfig falls back to the
         * lookup name when the configuration gives none.
         */
        private String remoteServiceName = null;
        private String hostName = null;
        /**
         * Zero means no port was configured; execute then builds the URL without a port, so the
         * protocol default is used.
         */
        private int port = 0;
        private String uri = null;
        private String uap = null;
        private String env = null;
        /**
         * Only values above zero are applied to the stub, so the initial -1 leaves the stub's own
         * timeout in place.
         */
        private int timeout = -1;

        public String getName() {
            return name;
        }

        public String getTranName() {
            return tranName;
        }

        public String getRemoteServiceName() {
            return remoteServiceName;
        }

        public String getHostName() {
            return hostName;
        }

        public int getPort() {
            return port;
        }

        public String getUri() {
            return uri;
        }

        public String getUap() {
            return uap;
        }

        public String getEnv() {
            return env;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setName(String aname) {
            this.name = aname;
        }

        public void setTranName( String atranName) {
            this.tranName = atranName;
        }

        public void setRemoteServiceName(String aremoteServiceName) {
            this.remoteServiceName = aremoteServiceName;
        }

        public void setHostName(String ahostName) {
            this.hostName = ahostName;
        }

        public void setPort(int aport) {
            this.port = aport;
        }

        public void setUri(String auri) {
            this.uri = auri;
        }

        public void setUap(String auap) {
            this.uap = auap;
        }

        public void setEnv(String aenv) {
            this.env = aenv;
        }

        public void setTimeout(int atimeout) {
            this.timeout = atimeout;
        }
    }


    /**
     * ctor.
     */
    public WSProxy() {
    }

    /**
     * ctor; the servlet configuration is not used.
     */
    public WSProxy(ServletConfig configuration) {
    }

    /**
     * initialize the service coniguration map
     *
     * @throws  ServiceConfigException  when error occur
     */
    private void initConfig() throws ServiceConfigException {

        // Locking on the instance stops two first callers from both building the map and pool; the
        // second one waits here and then leaves at the ready check below.
        synchronized (this) {

            if ( ready ) return;

            // The service and pool settings come from this configurator; any
            // ServiceConfigException from the loading calls propagates out and leaves ready false,
            // so a later execute retries.
            ServiceConfigurator config = ServiceConfigurator.getServiceConfigurator();

            // load wsfactory configuration
            XmlWSFactoryConfig wsfactory = config.getWsFactoryConfig();

            // With no factory configuration, the field defaults stay: 10 active, 30000 ms wait,
            // unlimited idle.
            if ( wsfactory != null ) {
                this.maxActive = wsfactory.getMaxActive();
                this.maxWait   = wsfactory.getMaxWait();
                this.maxIdle   = wsfactory.getMaxIdle();
            }

            /*
             * load service information
             */
            HashMap xmlmap = config.getServiceMap();
            // Entries are keyed by service name; if two configured services share a name, the one
            // iterated later replaces the other, and HashMap iteration order decides which that
            // is.
            this.serviceMap = new HashMap(xmlmap.size());

            // load service config
            XmlServiceConfig svcConfObj = null;
            for (Iterator list = xmlmap.values().iterator(); list.hasNext();) {
                svcConfObj = (XmlServiceConfig)list.next();
                if (log.isDebugEnabled()) 
                    log.debug(new StringBuffer("load configuration for service ")
                .append("[name=")
                .append(svcConfObj.getName())
                .append("]").toString());
                ServiceConfig service = new ServiceConfig();
                service.setName(svcConfObj.getName());
                service.setTranName(svcConfObj.getTranName());
                service.setHostName(svcConfObj.getHostName());
                service.setPort(svcConfObj.getPort());
                service.setUri(svcConfObj.getUri());
                service.setUap(svcConfObj.getUap());
                service.setEnv(svcConfObj.getEnv());
                service.setTimeout(svcConfObj.getTimeout());

                // For example, a service named PAY with no remote name is sent to the remote side
                // as PAY padded to 8 characters.
                if (svcConfObj.getRemoteServiceName() != null) {
                    service.setRemoteServiceName(svcConfObj.getRemoteServiceName());
                } else {
                    service.setRemoteServiceName(svcConfObj.getName());
                }
                this.serviceMap.put(service.getName(),service);
            }

            // when exhausted: block until an object is available
            GenericObjectPoolFactory factory = new GenericObjectPoolFactory(
                new AcsClientFactory(this), maxActive, GenericObjectPool.WHEN_EXHAUSTED_BLOCK, maxWait, maxIdle
            );
            // The pool is built only after the map is filled, so both exist before ready is set.
            this.pool = factory.createPool();

            // The volatile write comes last so that a thread reading ready as true in execute also
            // sees the finished serviceMap and pool.
            ready = true;
        }
    }


    /*
     * @see cmetool.runtime.StreamableProxyInterface#execute(cmetool.runtime.servlet.LogonInfo, java.lang.String, cmetool.runtime.StreamableObject, cmetool.runtime.StreamableObject)
     */
    public StreamableObject execute( LogonInfo userAuth, String serviceName, StreamableObject request, StreamableObject response)
    throws ApplicationException, ApplicationRemoteException {
        // A null encoding makes serialization and parsing use DEFAULT_ENCODING, while the remote
        // call still receives null.
        return this.execute( userAuth, serviceName, request, response, null);
    }

    /*
     * @see cmetool.runtime.StreamableProxyInterface#execute(cmetool.runtime.servlet.LogonInfo, java.lang.String, cmetool.runtime.StreamableObject, cmetool.runtime.StreamableObject, java.lang.String)
     */
    public StreamableObject execute( LogonInfo userAuth, String serviceName, StreamableObject request, StreamableObject response, String encoding)
    throws ApplicationException, ApplicationRemoteException {

        // Unlocked fast path: once ready is true no lock is taken; before that, initConfig does
        // the locked check.
        if (!ready) {
            try {
                this.initConfig();
            }catch (ServiceConfigException e){
                // Only the configuration error's message is kept; its cause and type are not
                // passed on.
                throw new ApplicationException(e.getMessage());
            }
        } 
        //
        // parameters validation
        //
        if ( userAuth == null ) throw new ApplicationException("LogonInfo parameter is null");

        // All four arguments are checked after initialization, so a configuration failure is
        // reported before a null argument.
        if ( serviceName == null ) throw new ApplicationException("serviceName parameter is null");

        if ( request == null ) throw new ApplicationException("StreamableObject request parameter is null");

        if ( response == null ) throw new ApplicationException("StreamableObject response parameter is null");

        //
        // get ServiceConfig
        //
        ServiceConfig currentService = (ServiceConfig)serviceMap.get(serviceName);

        // The service must have been loaded by initConfig under exactly this name; the lookup is
        // case-sensitive like any HashMap string key.
        if ( currentService == null ) {
            throw new ApplicationException(new StringBuffer("Service [")
            .append(serviceName)
            .append("] not found in configuration file")
            .toString()
            );
        }
        //
        // check current ServiceConfig config
        //
        if ( currentService.getHostName() == null ) {
            // Host and uap are required per service because the URL and the remote call cannot be
            // built without them.
            throw new ApplicationException(new StringBuffer("parameter [host-name] must be set in config file for Service [")
            .append(serviceName)
            .append("]")
            .toString()
            );
        }

        // The uap value is passed as the first argument of the remote call.
        if ( currentService.getUap() == null ) {
            throw new ApplicationException(new StringBuffer("parameter [uap] must be set in config file for Service [")
            .append(serviceName)
            .append("]")
            .toString()
            );
        }

        String env = null;

        // The environment defaults to "R" when not configured; the failure log below prints the
        // configured value, which may be null, not this default.
        if (currentService.getEnv() == null ) env = "R";
        else env = currentService.getEnv();

        //
        // get service path, build URL
        //
        URL url = null;

        try {
            if ( currentService.getPort() == 0 ) {
                url = new URL("http", currentService.getHostName(), currentService.getUri() );
            }else{
                url = new URL("http", currentService.getHostName(), currentService.getPort(), currentService.getUri() );
            }
        }catch (MalformedURLException e){
            log.fatal(new StringBuffer("bad URL for service ")
            .append("[service-name=")
            .append(serviceName)
            .append("] ")
            .append("[host-name=")
            .append(currentService.getHostName())
            .append("]")
            .append("[exception=")
            .append(e.getClass().getName())
            .append("]")
            .append("[message=")
            .append(e.getMessage())
            .toString());

            // The bad URL is logged at fatal level and the caller sees only the exception message.
            throw new ApplicationException(e.getMessage());
        }

        //
        // build ACS request string
        //
        String asStringReq;
        // Declared before the try blocks so that the finally block further down can return it to
        // the pool.
        ClientAcsMigrationServiceLocator locator = null;

        try {
            // The header uses the logon user name and the remote service name, both padded to 8
            // characters; the body is the request streamed in the given encoding.
            asStringReq = toAcsRequestString( userAuth.getUser(), currentService.getRemoteServiceName(), request, encoding ); 
        }catch (UnsupportedEncodingException e) {
            // here encoding can be only provided by the user
            log.fatal(new StringBuffer("invalid encoding ")
                .append("[value=")
                .append(encoding)
                .append("]")
                .append("]")
                .append(" [service-name=")
                .append(serviceName)
                .append("]")
                .append("[message=")
                .append(e.getMessage())
                .toString());
            // An UnsupportedEncodingException is caught before the general IOException because it
            // is a subclass and would otherwise never reach this branch.
            throw new ApplicationException(e.getMessage());
        }catch (IOException e) {
            log.fatal(new StringBuffer("unable to form web service input string from request object ")
            .append("[service-name=")
            .append(serviceName)
            .append("]")
            .append("[exception=")
            .append(e.getClass().getName())
            .append("]")
            .append("[message=")
            .append(e.getMessage())
            .toString());
            throw new ApplicationException(e.getMessage());
        }

        //
        // call AcsMigration web service with user and service informations
        //
        String asStringRep = null;

        // get a web service client instance (port) from the pool
        try{
            // With WHEN_EXHAUSTED_BLOCK this waits up to maxWait ms when maxActive locators are
            // borrowed; a timeout raises an exception that is turned into an ApplicationException
            // here.
            locator = (ClientAcsMigrationServiceLocator)this.pool.borrowObject();
        }catch (Exception e){
                log.fatal(new StringBuffer("unable to get client web service object from pool ")
                .append("[exception=")
                .append(e.getClass().getName())
                .append("]")
                .append("[message=")
                .append(e.getMessage())
                .toString());

                // When borrowing fails, the method leaves before the call below, so the finally
                // block that returns the locator never runs with a null locator.
                throw new ApplicationException(e.getMessage());
        }
       

        try {
            // A fresh port bound to this call's URL is created from the pooled locator each time,
            // so one locator can serve services on different hosts.
            ClientAcsMigration proxy = locator.getClientAcsMigration(url);
            
            // pass the user credentials to the web service
            ((Stub) proxy)._setProperty(Stub.USERNAME_PROPERTY, userAuth.getUser()); 
            ((Stub) proxy)._setProperty(Stub.PASSWORD_PROPERTY, userAuth.getPassword());

            // timeout is given in the config, so set it
            if ( currentService.getTimeout() > 0 ){
                ((com.ibm.ws.webservices.engine.client.Stub) proxy).setTimeout(currentService.getTimeout() );
            } 

            // Both branches make the same remote call; the info branch only measures and logs the
            // elapsed milliseconds, as service name and duration separated by semicolons.
            if (log.isInfoEnabled() ) {
                long time = System.currentTimeMillis();
                // Arguments in order are uap, the constant "I", the transaction name, an empty
                // string, the ACS request string, the environment and the caller's encoding.
                asStringRep = proxy.executeSecureWEncoding(currentService.getUap(), "I", currentService.getTranName(), "", asStringReq, env, encoding);
                log.info(new StringBuffer(";service call time;")
                .append(serviceName)
                .append(";")
                .append(Long.toString(System.currentTimeMillis()-time))
                .toString());
            } else {
                asStringRep = proxy.executeSecureWEncoding(currentService.getUap(), "I", currentService.getTranName(), "", asStringReq, env, encoding);
            }
        }catch (Exception e) {
            // The full request string and the service settings are logged together with the stack
            // trace before the error is rethrown.
            log.fatal(new StringBuffer("wsproxy.execute() failed ")
            .append("[request=")
            .append(asStringReq)
            .append("] ")
            .append("[service-name=")
            .append(serviceName)
            .append("]")
            .append("[tranName=")
            .append(currentService.getTranName())
            .append("]")
            .append("[remote-service-name=")
            .append(currentService.getRemoteServiceName())
            .append("]")
            .append(" [host-name=")
            .append(currentService.getHostName())
            .append("]")
            .append(" [uap=")
            .append(currentService.getUap())
            .append("]")
            .append(" [env=")
            .append(currentService.getEnv())
            .append("]")
            .append("[exception=")
            .append(e.getClass().getName())
            .append("]")
            .append("[message=")
            .append(e.getMessage())
            .append("]")
            .toString(), e);

            // The cause is dropped and only its message reaches the caller, after the finally
            // block has returned the locator.
            throw new ApplicationException(e.getMessage());
        }finally {
            // return the port adapter to the pool
            try {
                // The locator goes back to the pool whether the call succeeded or failed, so
                // failures do not shrink the number of available locators below maxActive.
                this.pool.returnObject(locator);  
            }catch (Exception e) {
                log.warn(new StringBuffer("unable to return object to pool ")
                .append("[exception=")
                .append(e.getClass().getName())
                .append("]")
                .append("[message=")
                .append(e.getMessage())
                .toString());
            }
        }

        //
        // fill response with web service return string
        //
        try {
            // The reply is parsed only after the locator has been returned, so a parsing failure
            // does not hold a pool slot.
            stringToResponse(asStringRep, response, encoding);
        }catch (UnsupportedEncodingException e){
            // here encoding can be only provided by the user
            log.fatal(new StringBuffer("bad encoding ")
            .append("[value=")
            .append(encoding)
            .append("]")
            .append("]")
            .append(" [service-name=")
            .append(serviceName)
            .append("]")
            .append("[message=")
            .append(e.getMessage())
            .toString());
            throw new ApplicationException(e.getMessage());
        }catch (IOException e) {
            log.fatal(new StringBuffer("unable to fill response object from string ")
            .append("[value=")
            .append(asStringRep)
            .append("]")
            .append(" [service-name=")
            .append(serviceName)
            .append("]")
            .append(" [host-name=")
            .append(currentService.getHostName())
            .append("]")
            .append("[exception=")
            .append(e.getClass().getName())
            .append("]")
            .append("[message=")
            .append(e.getMessage())
            .toString());
            throw new ApplicationException(e.getMessage());
        }

        // The same response object the caller passed in is returned, now filled by
        // stringToResponse.
        return response;
    }

    /**
     * returns the default WSProxy
     */
    public static WSProxy getDefaultProxy() {
        // One instance shared by all users of this method, created when the class loads; it runs
        // its own lazy initialization on first execute.
        return defaultProxy;
    }

    /**
     * converts a streamable object to a string with ACS format:
     *
     * + "01" type
     * + remote service name, left justified and filled with blanks to 8 chars
     * + "032000"
     * + user, left justified and filled with blanks to 8 chars
     * + 8 blanks
     * + the streamed request
     * 
     * @exception IOException when error occur
     */
    private String toAcsRequestString(String user, String remoteServiceName, StreamableObject request, String encoding)
    throws IOException, UnsupportedEncodingException {
        // Example: remote name ABC and user USR1 give "01", "ABC     ", "032000", "USR1    " and
        // eight blanks, which is 2+8+6+8+8 = 32 characters before the body.
        StringBuffer buf = new StringBuffer();

        // 01
        buf.append(ACS_TYPE);

        // remote service name
        buf.append(remoteServiceName);
        int len = remoteServiceName.length();
        // Names of 8 characters or more get no padding and are not truncated, so a longer name
        // lengthens the header beyond 32 characters.
        for (int i=len; i<8; i++) buf.append(" ");

        // length field
        buf.append(ACS_LENGTH);

        //login
        buf.append(user);
        len = user.length();
        // The same 8-character padding is applied to the user name.
        for (int i=len; i<8; i++) buf.append(" ");

        // ender
        buf.append(ACS_ENDER);

        // real request goes here...
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The request is written as bytes in the chosen encoding and decoded back with that same
        // encoding, so the body becomes text that can be appended to the header.
        if ( encoding == null ) {
            request.write(baos, DEFAULT_ENCODING);
            buf.append(baos.toString(DEFAULT_ENCODING));
        }else {
            request.write(baos, encoding);                   
            buf.append(baos.toString(encoding));
        }

        String retvalue = buf.toString();

        // The finished string and its length are written to the log.
        if (log.isInfoEnabled()) log.debug(new StringBuffer("formatted acs request string")
        .append("[value=")
        .append(retvalue)
        .append("]")
        .append(" [len=")
        .append(retvalue.length())
        .append("]")
        .toString());

        // The result is header plus body as one string; the remote call receives it unchanged.
        return retvalue;
    }

    /**
     * fill a response object with a string coming from the WS
     *
     * this method assumes that the first 32 characters are a header,
     * they are skipped before reading the response.
     *
     * @exception IOException when error occur
     */
    private void stringToResponse( String str, StreamableObject response, String encoding)
    throws IOException, UnsupportedEncodingException {
        // The raw reply string and its length are written to the log before the header is removed.
        if (log.isInfoEnabled()) log.debug(new StringBuffer("received acs response string ")
        .append("[value=")
        .append(str)
        .append("]")
        .append(" [len=")
        .append(str.length())
        .append("]")
        .toString());

        // The reply header is a fixed 32 characters; a reply shorter than that makes substring
        // throw StringIndexOutOfBoundsException, which is not an IOException and so is not caught
        // by execute.
        String rsp = str.substring(32);

        if ( encoding == null ) {
            // The text is turned back into bytes in the same encoding that response.read is told
            // to use, matching the write and decode steps in toAcsRequestString.
            ByteArrayInputStream bais = new ByteArrayInputStream(rsp.getBytes(DEFAULT_ENCODING));
            response.read(bais, DEFAULT_ENCODING);
        }else {
            ByteArrayInputStream bais = new ByteArrayInputStream(rsp.getBytes(encoding));	
            response.read(bais, encoding );
        }
    }
}
