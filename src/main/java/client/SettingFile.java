/*
 * Reads the room's settings once, in the constructor, into final fields. Every key needs a value:
 * a missing enum or number makes valueOf or parseInt throw, while a missing "local" reads as
 * false. Enum values must match the constant names exactly.
 */
package client;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * The room's settings, read from a properties file.
 */
public class SettingFile
{
	public enum STARTMODE
	{
		OPEN, ENTER
	}
	public final String[] names;
	public final boolean local;
	public final Room_SettingFile.BoardOpenType boardOpen;
	public final Room_SettingFile.BoardDisconnectAutoRestart autoRestart;
	/**
	 * time and byoyomi are seconds, as GST_Game's clock uses them; games is how many games play
	 * runs.
	 */
	public final int time, byoyomi, games;
	
	public SettingFile(String path) throws IOException
	{
		Properties p = new Properties();
		try(FileReader r = new FileReader(path))
		{
			p.load(r);
		}
		names = new String[] {p.getProperty("first_player"), p.getProperty("second_player")};
		local = Boolean.parseBoolean(p.getProperty("local"));
		boardOpen = Room_SettingFile.BoardOpenType.valueOf(p.getProperty("board_open"));
		autoRestart = Room_SettingFile.BoardDisconnectAutoRestart.valueOf(p.getProperty("board_auto_restart"));
		time = Integer.parseInt(p.getProperty("time"));
		byoyomi = Integer.parseInt(p.getProperty("byoyomi"));
		games = Integer.parseInt(p.getProperty("games"));
	}
}
