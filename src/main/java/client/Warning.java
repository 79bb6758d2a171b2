/*
 * Checked exception carrying a Type, whose name is also the message.
 */
package client;

public class Warning extends Exception
{
	public enum Type
	{
		WEBSERVER_RECV_TIMEOUT
	}
	private final Type type;
	
	public Warning(Type type)
	{
		super(type.name());
		this.type = type;
	}
	
	public Type getType()
	{
		return type;
	}
}
