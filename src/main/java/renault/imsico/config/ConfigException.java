package renault.imsico.config;

/**
 * this class represents configuration exception. <BR>
 * The exception contains ( optionnaly ) the original cause 
 * ( any subclass of Throwable )
 */
public class ConfigException extends Exception
{
	/**
	 * The wrapped cause is kept only in this field; the superclass constructors are given the
	 * message alone.
	 */
	protected Throwable origin;
	
	public ConfigException()
	{
		super("ConfigException");
	}
	
	public ConfigException( String aMessage ) 
	{
		super( aMessage );
	}
	
	public ConfigException( String aMessage, Throwable anException )
	{
		this( aMessage );
		origin = anException;
	}
	
	/**
	 * The message stays the default "ConfigException" and only the cause is recorded.
	 */
	public ConfigException( Throwable anException )
	{
		this();
		origin = anException;
	}
}
