/*
 * Finds the service configuration XML, parses it once with a validating SAX parser and keeps the
 * results in one shared instance. getServiceConfigurator builds that instance, load picks a file
 * path from JNDI or system properties (falling back to a classpath resource), and parseConfig runs
 * the parse with this object as the root handler. On each factory, service or ws-factory start
 * tag, the root handler creates a child handler and gives it the reader. The child collects that
 * element's values and hands control back at its own end tag. Callers then read the results
 * through getServiceMap, getFactoryConfig and getWsFactoryConfig.
 */
package renault.imsico.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * this class is the main static class responsible of 
 * configuring the framwork
 */
public final class ServiceConfigurator extends DefaultHandler {
    protected static Log log = LogFactory.getLog(ServiceConfigurator.class);
    
    /**
     * Shared instance; it stays null until a load has fully succeeded.
     */
    private static ServiceConfigurator srvconfig = null;
    
    /**
     * Service handlers keyed by their name attribute; filled during the parse by
     * registerServiceConfig.
     */
    private HashMap serviceMap = null;
    private XmlFactoryConfig factoryConfig = null;
    private XmlWSFactoryConfig wsFactoryConfig = null;
    /**
     * Reader of the parse in progress, kept so startElement can pass it to child handlers; it is
     * null outside a successful parse.
     */
    private XMLReader reader = null;
    
    /**
     * Synchronized lazy creation. The instance is published only after load returns, so a failed
     * load throws, leaves srvconfig null, and the next call tries the whole lookup and parse
     * again.
     */
    public static synchronized ServiceConfigurator getServiceConfigurator() throws ServiceConfigException
    {
        if( srvconfig == null )
        {
            ServiceConfigurator sc = new ServiceConfigurator();
            sc.load();
            srvconfig = sc;
        }
        return srvconfig;
    }
    
    private ServiceConfigurator()
    {
        serviceMap = new HashMap();
    }
        
    /**
     * Path lookup order: the application name's confpath system property, then the JNDI
     * configuration entry, then the imsico.configuration system property, and last the default
     * file as a classpath resource; the first non-null value wins.
     */
    private void load() throws ServiceConfigException
    {
        String fname = null;
        Context ctx = null;
                
        try 
        {
			ctx = new InitialContext();
			// The application name selects a per-application system property; for example name
			// myapp with myapp.confpath=/etc/conf gives /etc/conf/imsico-service-config.xml on a
			// system whose separator is a slash.
			String appName =(String) ctx.lookup(ConfigNames.APPNAME_PROPERTY_ENV);
			String appConfPath = System.getProperty(appName+".confpath");
			if(appConfPath != null)
				fname = appConfPath + System.getProperty("file.separator") + ConfigNames.DEFAULT_CONFIG_FILE;

        } catch( NamingException e)
        {
            // A missing JNDI entry is not an error here; it just moves the search on to the next
            // source.
            fname = null;
        } finally
		{
			if ( ctx != null ) 
			{
				try { ctx.close(); }
				catch (NamingException ne) { }
			}
		}
        
        
        // if not found try JNDI
        if ( fname == null )
        {
			// let's start with the java:comp/env/imsico.configuration entry
			try 
			{
				// A second context is opened because the first was already closed in the finally
				// block above.
				ctx = new InitialContext();
				fname = (String) ctx.lookup(ConfigNames.CONFIG_PROPERTY_ENV);
			} catch( NamingException e) 
			{
				fname = null;
            }
			finally 
			{
				if ( ctx != null ) 
				{
					try { ctx.close(); }
					catch (NamingException ne) { }
				}
			}
        }
					
        if ( fname == null ) 
        {
            // look @ the default property
            fname = System.getProperty(ConfigNames.CONFIG_PROPERTY_NAME);
		}

		InputStream istream = null;
		
        // Only this last fallback reads from the classpath; every path found earlier is opened as
        // a file on disk.
        if ( fname == null  ) 
        {
            // look @ the default file on the classpath
            fname = ConfigNames.DEFAULT_CONFIG_FILE;

            ClassLoader loader = getClass().getClassLoader();    
            istream = loader.getResourceAsStream( fname );
        } else
        {
            try
            {
                istream = new FileInputStream( fname );
            } catch( FileNotFoundException e )
            {
				// A file path that cannot be opened does not fall back to the classpath resource;
				// it ends in the not-found exception below.
				istream = null;
            }
        }  

        // Covers both a missing file and a missing classpath resource; the message names whichever
        // path was tried last.
        if ( istream == null )
        {           
            String msg = "service configuration file not found [" 
                       + fname + "]";
            log.fatal(msg);
            throw new ServiceConfigException( msg );
        }
        
        // OK, istream is ready to parse
        parseConfig(istream);        
    }
    
    private void parseConfig( InputStream is ) throws ServiceConfigException 
    {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // Namespace awareness makes SAX report localName, which every handler here compares
        // against the tag names.
        parserFactory.setNamespaceAware(true);
        // Validation needs the DTD, which resolveEntity always serves from the bundled resource.
        parserFactory.setValidating(true);
        
        SAXParser saxParser = null;
        try
        {
            saxParser = parserFactory.newSAXParser();
            reader = saxParser.getXMLReader();
            // This object serves as DTD, content, entity and error handler, so the error callbacks
            // below govern the whole parse.
            reader.setDTDHandler( this );
            reader.setContentHandler( this );
            reader.setEntityResolver( this );
            reader.setErrorHandler( this );
            
            reader.parse(new InputSource( is ));
            
        } catch(Exception e)
        {
            // Any parse, validation or handler error, including bad numeric values raised by the
            // child handlers, becomes a ServiceConfigException that carries only the original
            // message.
            throw new ServiceConfigException( e.getMessage() );
        }
        
        reader = null;
    }
    
    public void registerServiceConfig( XmlServiceConfig aServiceConfig )
    {        
        // HashMap.put returns the earlier entry, so a second service with the same name replaces
        // the first and only a warning is logged.
        Object o = serviceMap.put( aServiceConfig.getName(), aServiceConfig );
        if ( o != null )
        {
            log.warn("service [name=" + aServiceConfig.getName() + "] "
                    + "already registered, configuration has been altered" );
        }
    }
    
    // callbacks
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException 
    {
        // The public and system identifiers are ignored: every external entity resolves to the
        // bundled DTD resource.
        URL url = getClass().getResource(ConfigNames.INTERNAL_DOC_FILE);
        if (url==null)
        {
            throw new SAXException("DTD ["+ConfigNames.INTERNAL_DOC_FILE+"] not found");
        }
        
        InputStream stream = null;
        try 
        {
            stream = url.openStream();
        } catch( IOException e)
        {
            throw new SAXException(e);
        }

        return new InputSource( stream );
    }

    // callbacks
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) throws SAXException {
        // Elements other than these three, including the document root, are ignored. Any start tag
        // of the same name seen while a child handler is active goes to that child instead.
        if  ( localName.equals(XmlNames.FACTORY_OBJECT_TAG) )
        {
            factoryConfig = new XmlFactoryConfig( reader, this, attributes );
            reader.setContentHandler( factoryConfig );
        } else if ( localName.equals(XmlNames.SERVICE_OBJECT_TAG) )
        {
            XmlServiceConfig serviceConfig = new XmlServiceConfig( reader, this, attributes );
            // The service is registered before its child elements are parsed; the map holds this
            // same object, which the child callbacks fill in later.
            registerServiceConfig( serviceConfig );
            reader.setContentHandler( serviceConfig );
        } else if ( localName.equals(XmlNames.WSFACTORY_OBJECT_TAG) )
        {
            wsFactoryConfig = new XmlWSFactoryConfig( reader, this, attributes );
            reader.setContentHandler( wsFactoryConfig );
        }
    }
 
    /**
     * All three error callbacks rethrow, so even a validation warning stops the parse.
     */
    public void error( SAXParseException exception) throws SAXException
    {
        throw exception;
    }
    
    public void fatalError( SAXParseException exception) throws SAXException
    {
        throw exception;
    }
    
    public void warning( SAXParseException exception) throws SAXException
    {
        throw exception;
    }
    
    // getters/setters
    public HashMap getServiceMap()
    {
        return serviceMap;
    }
    
    /**
     * Replaces the map built by the parse; later lookups through getServiceMap see the new map.
     */
    public void setServiceMap( HashMap aserviceMap )
    {
        serviceMap = aserviceMap;
    }
    
    public XmlFactoryConfig getFactoryConfig()
    {
        return factoryConfig;
    }    
    
    public XmlWSFactoryConfig getWsFactoryConfig()
    {
        return wsFactoryConfig;
    }    
}
