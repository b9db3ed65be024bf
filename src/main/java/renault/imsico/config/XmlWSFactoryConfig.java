/*
 * Collects the ws-factory element's max-active, max-wait and max-idle values while it is the
 * reader's content handler. Each end tag parses the buffered text as an integer and stores it,
 * then clears the buffer. Bad text raises a SAXException that ends the whole parse. At the
 * ws-factory end tag it gives the content handler back to the root handler that created it.
 */
package renault.imsico.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * xml web service factory configuration handler
 */
public class XmlWSFactoryConfig extends DefaultHandler {
    /**
     * All three limits stay 0 when their element is absent.
     */
    private int maxActive = 0;
	private int maxWait = 0;
	private int maxIdle = 0;
    
    private DefaultHandler root = null;
    private XMLReader reader = null;
    private StringBuffer parsedval = new StringBuffer();
    
    /**
     * The element's attributes are not read.
     */
    public XmlWSFactoryConfig(XMLReader areader, DefaultHandler roothandler, 
            Attributes attributes) {
        
        reader = areader;
        root = roothandler;
    }
    
        
    // callbacks
    public void characters(char[] buffer, int start, int length) throws SAXException {
        parsedval.append( buffer, start, length );
    }
    
    /**
     * Each numeric branch parses the full buffer; for example, text 10 gives 10, while empty text
     * throws.
     */
    public void endElement( String namespaceURI, String localName, String qName) throws SAXException {        
        if ( localName.equals( XmlNames.MAXACTIVE) )
        {
            try {
                setMaxActive( Integer.parseInt(parsedval.toString()) );
            } catch(NumberFormatException e)
            {
                // The root handler turns this into a ServiceConfigException with this message.
                throw new SAXException("WSFactory"
                        + " bad max active value ["
                        + parsedval.toString() + "]"
                        + ", must be an integer value");       
            }        
        } else if ( localName.equals( XmlNames.MAXWAIT) )
        {
            try {
                setMaxWait( Integer.parseInt(parsedval.toString()) );
            } catch(NumberFormatException e)
            {
                throw new SAXException("WSFactory"
                        + " bad max wait value ["
                        + parsedval.toString() + "]"
                        + ", must be an integer value");       
            }        
        } else if ( localName.equals( XmlNames.MAXIDLE) )
        {
            try 
            {
                setMaxIdle( Integer.parseInt(parsedval.toString()) );
            }
            catch(NumberFormatException e)
            {
                throw new SAXException("WSFactory"
                        + " bad max idle value ["
                        + parsedval.toString() + "]"
                        + ", must be an integer value");       
            }        
        }
        else if ( localName.equals(XmlNames.WSFACTORY_OBJECT_TAG) )
        {
            // After this the root handler receives events again and this object is only read
            // through its getters.
            reader.setContentHandler( root );
            reader = null;
            root = null;
        }
        
        // Cleared at every end tag, including ignored ones, so no value carries text into the next
        // element.
        parsedval.setLength(0);
    }

    public int getMaxActive() 
	{
        return maxActive;
	}
	
	public int getMaxIdle() 
	{
        return maxIdle;
	}

	public int getMaxWait() 
	{
		return maxWait;
	}
	
	public void setMaxActive( int value ) 
	{
		maxActive = value;
	}

	public void setMaxIdle( int value ) 
	{
		maxIdle = value;
	}

	public void setMaxWait( int value ) 
	{
		maxWait = value;
	}


}
