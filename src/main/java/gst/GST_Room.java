/*
 * Starts the program: prints GameInfo's name and version, reads settings from the first argument
 * or setting.properties in the working directory, and plays all games. record[seat] counts wins,
 * draws and losses.
 */
package gst;

import client.Message;
import client.ProgramPath;
import client.SettingFile;

import java.io.File;

/**
 * The start and the room: two seats, their names and W/D/L records.
 */
public class GST_Room
{
	final SettingFile setting;
	final int[][] record = new int[2][3];
	
	GST_Room(SettingFile setting)
	{
		this.setting = setting;
	}
	
	public static void main(String[] args) throws Exception
	{
		Message.printInfo("%s %s", GameInfo.getGameName(), GameInfo.getGameVersion());
		String path = args.length > 0 ? args[0] : ProgramPath.getProgramPath() + File.separator + "setting.properties";
		new GST_Game(new GST_Room(new SettingFile(path))).play();
	}
}
