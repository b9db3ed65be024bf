/*
 * Element and attribute names of the service configuration XML, compared with SAX local names by
 * the root handler and by the factory, service and ws-factory handlers. HOST_NAME_TAG is checked
 * by both the factory and the service handler; which one applies depends on the handler active at
 * the time.
 */
package renault.imsico.config;

public class XmlNames
{
	/**
	 * Root element name; startElement does not check it.
	 */
	public static final String APPLICATION_TAG             = "imsico-service-config";
	public static final String FACTORY_OBJECT_TAG          = "factory";
	public static final String MANAGED_PROPERTY_TAG        = "ismanaged";
	public static final String HOST_NAME_TAG               = "host-name";
	public static final String PORT_NUMBER_TAG             = "port-number";
	public static final String DATASTORE_NAME_TAG          = "datastore-name";
	public static final String TRACE_LEVEL_TAG             = "trace-level";
	// service
	public static final String SERVICE_OBJECT_TAG          = "service";
	/**
	 * Attribute of the service element, read in the service handler's constructor, not a child
	 * element.
	 */
	public static final String SERVICE_NAME_PROPERTY       = "name";
	public static final String TRAN_TAG                    = "tran-name";
	public static final String FACTORY_REF_TAG             = "factory-ref-name";
	public static final String REMOTE_SERVICE_TAG          = "remote-service-name";
	// port
	public static final String PORT_TAG              = "port";
	public static final String URI_TAG              = "uri";
	public static final String UAP_TAG              = "uap";
	public static final String ENV_TAG              = "env";
	/**
	 * Service timeout element, parsed as an integer.
	 */
	public static final String TIMEOUT            = "timeout";

	// WSFactory
	public static final String WSFACTORY_OBJECT_TAG          = "ws-factory";

	public static final String MAXACTIVE   ="max-active";
	public static final String MAXWAIT ="max-wait";
	public static final String MAXIDLE ="max-idle";



}
