package renault.imsico.config;

/**
 * this class represents a Service configuration exception
 */
public class ServiceConfigException extends Exception
{

    /**
     * Thrown by ServiceConfigurator when the configuration file cannot be found or parsed.
     */
    public ServiceConfigException()
    {
        super("ServiceConfigException");
    }
    public ServiceConfigException(String msg)
    {
        super(msg);
    }  
}
