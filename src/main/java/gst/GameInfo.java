/*
 * Supplies the fixed game name, used in board page paths, and version.
 */
package gst;

public class GameInfo
{
	
	public static String getGameName() {
		return "Geister";
	}
	
	public static String getGameVersion()
	{
		return "1.0.5";
	}
}
