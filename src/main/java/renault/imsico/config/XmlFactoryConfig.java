/*
 * Collects the factory element's child values while it is the reader's content handler. Text is
 * gathered in a buffer, stored as a raw string in the field named by each end tag, and the buffer
 * is then cleared. At the factory end tag it gives the content handler back to the root handler
 * that created it and drops its references.
 */
package renault.imsico.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * xml factory configuration handler
 */
public class XmlFactoryConfig extends DefaultHandler {
    private String ismanaged = null;
    private String hostName = null;
    private String portNumber = null;
    private String datastoreName = null;
    private String traceLevel = null;
    
    private DefaultHandler root = null;
    private XMLReader reader = null;
    /**
     * Character data can arrive in several chunks, so it is appended here and read only at an end
     * tag.
     */
    private StringBuffer parsedval = new StringBuffer();
    
    /**
     * The factory element's attributes are not read.
     */
    public XmlFactoryConfig(XMLReader areader, DefaultHandler roothandler, Attributes attributes) { 
        reader = areader;
        root = roothandler;
    }
    
    // getters / setters
    public String getDatastoreName() {
        return datastoreName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIsmanaged() {
        return ismanaged;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public String getTraceLevel() {
        return traceLevel;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setIsmanaged(String ismanaged) {
        this.ismanaged = ismanaged;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }
    
    public void setTraceLevel(String traceLevel) {
        this.traceLevel = traceLevel;
    }
    
    // callbacks
    public void characters(char[] buffer, int start, int length) throws SAXException {
        parsedval.append( buffer, start, length );
    }
    
    /**
     * Values are stored untrimmed; end tags with unknown names are ignored but still clear the
     * buffer.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        
        if ( localName.equals(XmlNames.MANAGED_PROPERTY_TAG) )
        {
            setIsmanaged( parsedval.toString() );
        } else if ( localName.equals( XmlNames.HOST_NAME_TAG) )
        {
            setHostName( parsedval.toString() );
        } else if ( localName.equals( XmlNames.PORT_NUMBER_TAG) )
        {
            setPortNumber( parsedval.toString() );
        } else if ( localName.equals( XmlNames.DATASTORE_NAME_TAG) )
        {
            setDatastoreName( parsedval.toString() );
        } else if ( localName.equals( XmlNames.TRACE_LEVEL_TAG ) )
        {
            setTraceLevel( parsedval.toString() );
        } else if ( localName.equals(XmlNames.FACTORY_OBJECT_TAG) )
        {
            // From here on the root handler receives events again; this object keeps only its
            // collected values.
            reader.setContentHandler( root );
            reader = null;
            root = null;
        }
        
        // Cleared only at end tags, so each stored value is all character data reported since the
        // previous end tag or since this handler took over.
        parsedval.setLength(0);
    }
}
