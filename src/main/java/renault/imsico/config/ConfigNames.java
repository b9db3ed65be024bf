/*
 * Names shared by the configuration loader: JNDI entry names and a system property name used to
 * find the service configuration file, the default file name, the DTD public identifier and the
 * classpath resource path of the bundled DTD, plus default EJB, factory and port location values.
 */
package renault.imsico.config;

/**
 * this class contains all well known names;
 */
public class ConfigNames
{
	/**
	 * System property holding a configuration file path; it is consulted only after both JNDI
	 * lookups yield nothing.
	 */
	public static final String CONFIG_PROPERTY_NAME   = "imsico.configuration";
	/**
	 * JNDI entry that gives the configuration file path directly; it is tried second, after the
	 * application-name based path.
	 */
	public static final String CONFIG_PROPERTY_ENV    = "java:comp/env/imsico.configuration";
	public static final String APPNAME_PROPERTY_ENV   = "java:comp/env/application.name";
	public static final String DEFAULT_CONFIG_FILE    = "imsico-service-config.xml";
	public static final String EJB_NAME_PROPERTY      = "name";
	public static final String EJB_REFNAME_PROPERTY   = "ejb-ref-name";
	public static final String EJB_DEFAULT_REFNAME    = "ejb/ImsIcoHome";
	public static final String FACTORY_DEFAULT_REFNAME= "ims/Factory";
	public static final String DOC_FILE               = "-//Renault//DTD IMS ICO service configuration//EN";
	// ressource, not JNDI entry...
	public static final String INTERNAL_DOC_FILE   = "/renault/imsico/config/imsico-service-config.dtd";
	public static final String DEFAULT_PORT_LOCATION_URI= "/acs/services/ClientAcsMigration";
}
