/*
 * Collects one service element's child values while it is the reader's content handler. The root
 * handler creates it at the service start tag, with the name attribute read at once and the uri
 * preset to the default port location URI. It also registers it in the service map before any
 * child values arrive. Each end tag stores the buffered text in the matching field: port and
 * timeout are parsed as integers and fail the whole parse on bad text, while the others stay raw
 * strings. At the service end tag it gives control back to the root handler.
 */
package renault.imsico.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * xml service configuration handler
 */
public class XmlServiceConfig extends DefaultHandler {
	private String name = null;
	private String tranName = null;
	private String remoteServiceName = null;
	private String factoryRefName = null;
	private String hostName = null;
	/**
	 * Stays 0 when no port element appears; the same holds for timeout.
	 */
	private int port = 0;
	private String uri = null;
	private String uap = null;
	private String env = null;
	private int timeout = 0;

    	private DefaultHandler root = null;
	private XMLReader reader = null;
	private StringBuffer parsedval = new StringBuffer();
  
	public XmlServiceConfig( XMLReader areader, DefaultHandler roothandler, 
			Attributes attributes) 
	{
		// Attributes.getValue returns null when the attribute is absent, which makes the service
		// map key null.
		name = attributes.getValue( XmlNames.SERVICE_NAME_PROPERTY);
		reader = areader;
		root = roothandler;
		// Default kept unless a uri element later replaces it.
		uri		= ConfigNames.DEFAULT_PORT_LOCATION_URI;
	}
    
	// getters / setters
	public String getFactoryRefName() {
		return factoryRefName;
	}
	
	public String getName() {
		return name;
	}
    
	public String getRemoteServiceName() {
		return remoteServiceName;
	}
    
	public String getTranName() {
		return tranName;
	}
    
	public void setFactoryRefName(String afactoryRefName) {
		factoryRefName = afactoryRefName;
	}
    
	public void setName(String aname) {
		name = aname;
	}
    
	public void setRemoteServiceName(String aremoteServiceName) {
		remoteServiceName = aremoteServiceName;
	}
	
	public void setTranName(String atranName) {
		tranName = atranName;
	}
    
	// callbacks
	public void characters(char[] buffer, int start, int length) 
	throws SAXException 
	{
		parsedval.append( buffer, start, length );
	}
	
	/**
	 * Each branch takes the whole buffer, which is cleared at the end of every call.
	 */
	public void endElement( String namespaceURI, String localName, String qName) 
	throws SAXException 
	{        
		if ( localName.equals( XmlNames.TRAN_TAG) )
		{
			setTranName( parsedval.toString() );
		} else if ( localName.equals( XmlNames.REMOTE_SERVICE_TAG) )
		{
			setRemoteServiceName( parsedval.toString() );
		} else if ( localName.equals( XmlNames.FACTORY_REF_TAG) )
		{
			setFactoryRefName( parsedval.toString() );
		} else if ( localName.equals( XmlNames.HOST_NAME_TAG) )
		{
			setHostName( parsedval.toString() );
		} else if ( localName.equals( XmlNames.PORT_TAG) )
		{
			try 
			{
				// Integer.parseInt does not trim, so 8080 gives 8080, while 80a or text with
				// spaces around the digits throws and aborts the parse.
				setPort( Integer.parseInt(parsedval.toString()) );
			} catch(NumberFormatException e)
			{
				// The root handler turns this into a ServiceConfigException with this message.
				throw new SAXException("service ["
						+ getName() + "]" 
						+ " bad port value ["
						+ parsedval.toString() + "]"
						+ ", must be an integer value");       
			}        
		} else if ( localName.equals( XmlNames.URI_TAG) )
		{
			setUri( parsedval.toString() );
		} else if ( localName.equals( XmlNames.UAP_TAG) )
		{
			setUap( parsedval.toString() );
		} else if ( localName.equals( XmlNames.ENV_TAG) )
		{
			setEnv( parsedval.toString() );
		} else if ( localName.equals(XmlNames.SERVICE_OBJECT_TAG) )
		{
			// Hands events back to the root handler, so later service, factory or ws-factory tags
			// are handled there again.
			reader.setContentHandler( root );
			reader = null;
			root = null;
		} else if ( localName.equals( XmlNames.TIMEOUT ) )
		{
			try 
			{
				setTimeout( Integer.parseInt(parsedval.toString()) );
			} catch(NumberFormatException e)
			{
				throw new SAXException("service ["
						+ getName() + "]" 
						+ " bad timeout value ["
						+ parsedval.toString() + "]"
						+ ", must be an integer value");       
			}       
		}
        
		parsedval.setLength(0);
	}

	public String getEnv() 
	{
		return env;
	}
	
	public String getHostName() 
	{
		return hostName;
	}
		
	public String getUap() 
	{
		return uap;
	}

	public void setEnv(String value) 
	{
		env = value;
	}

	public void setHostName( String value)
	{
		hostName = value;
	}
	
	public void setUap(String value) 
	{
		uap = value;
	}

	public int getPort()
	{
		return port;
	}
    
	public void setPort( int aport)
	{
		port = aport;
	}

	public String getUri() 
	{
		return uri;
	}

	public void setUri(String value) 
	{
		uri = value;
	}

	public int getTimeout() 
	{
		return timeout;
	}

	public void setTimeout(int value)
	{
		timeout = value;
	}
}
