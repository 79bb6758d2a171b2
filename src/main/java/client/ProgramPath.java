/*
 * Gives the working directory, used as the default folder of the settings file.
 */
package client;

public class ProgramPath
{
	public static String getProgramPath()
	{
		return System.getProperty("user.dir");
	}
}
