/*
 * Holds whether a board page opens in the browser and whether a closed board restarts.
 */
package client;

public class Room_SettingFile
{
	public enum BoardOpenType
	{
		BROWSER, NONE
	}
	
	public enum BoardDisconnectAutoRestart
	{
		YES, NO
	}
}
