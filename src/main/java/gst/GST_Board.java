/*
 * Turns game state into the text commands sent over the board's web socket: an initial board
 * snapshot, player names, moves, reset and results. It picks the page to serve from the start
 * mode. When the board connection closes with an error, it can reopen a board through the game.
 */
package gst;

import client.BoardWebSocketServer;
import client.Message;
import client.ProgramPath;
import client.Room_SettingFile;
import client.SettingFile;
import client.Warning;

import java.io.File;

class GST_Board extends BoardWebSocketServer
{
	private GST_Room room;
	private Room_SettingFile.BoardDisconnectAutoRestart restart;
	private SettingFile.STARTMODE startMode;
	private GST_Game game;
	
	GST_Board(Room_SettingFile.BoardOpenType type, SettingFile.STARTMODE startMode, Room_SettingFile.BoardDisconnectAutoRestart restart, GST_Room room, GST_Game game, boolean isCLI, boolean isPlay, boolean needCloseWeb) throws Warning
	{
		super(type, startMode, room, game, "GST", isCLI, isPlay, needCloseWeb);
		this.startMode = startMode;
		this.restart = restart;
		this.room = room;
		this.game = game;
	}
	
	/**
	 * Rebuilds a snapshot from a flat comma list. Fields 0 to 39 are copied and field 41 holds the
	 * step count. Steps start at field 42 and capture entries start at 43 plus the count, so with
	 * a count of 2, steps come from fields 42 and 43 and captures from 45 and 46. step_time and
	 * total_spent_time need at least that many entries, and times needs at least two.
	 */
	void sendInitBoard(String data, Integer[] step_time, Integer[] total_spent_time, int[] times, int playerNum) throws Warning
	{
		String[] temp = data.split(",");
		StringBuilder sb = new StringBuilder();
		for(int i=0 ; i<40 ;i++)
		{
			sb.append(temp[i]); 
			sb.append(',');
		}
		final int step_num = Integer.parseInt(temp[41]);
		sb.append(step_num); sb.append(',');
		sb.append(playerNum);
		
		for(int i=0 ; i <step_num ; i++)
		{
			sb.append(','); sb.append(temp[42+i]);
			sb.append(','); sb.append(temp[43+step_num+i]);
			sb.append(','); sb.append(i+1);
			sb.append(','); sb.append(step_time[i]);
			sb.append(','); sb.append(total_spent_time[i]);
		}
		
		sb.append(','); 
		sb.append(times[0]);
		sb.append(','); 
		sb.append(times[1]);
		
		send(sb.toString());
	}
	
	/**
	 * Uses the same layout as the other overload, but steps and captures come from separate
	 * arrays. Each step string needs at least two comma fields, which are joined with a space, so
	 * "a,b,c" becomes "a b".
	 */
	void sendInitBoard(String data, String[] steps, String[] eats, Integer[] step_time, Integer[] total_spent_time, int[] times, int playerNum) throws Warning
	{
		String[] temp = data.split(",");
		StringBuilder sb = new StringBuilder();
		for(int i=0 ; i<40 ;i++)
		{
			sb.append(temp[i]); 
			sb.append(',');
		}
		
		final int step_num = steps.length;
		sb.append(step_num);
		sb.append(','); sb.append(playerNum);
		
		for(int i=0 ; i <step_num ; i++)
		{
			sb.append(','); sb.append(steps[i].split(",")[0] + ' ' + steps[i].split(",")[1]); //step
			sb.append(','); sb.append(eats[i]); //eat
			sb.append(','); sb.append(i+1);
			sb.append(','); sb.append(step_time[i]);
			sb.append(','); sb.append(total_spent_time[i]);
		}
		sb.append(','); sb.append(times[0]);
		sb.append(','); sb.append(times[1]);
		
		send(sb.toString());
	}
	
	void sendPlayerName(String first_move_name, String second_move_name, String myName, String opponentName, int Win, int Draw, int Lose)
	{
		// Win, draw and lose counts go out as one slash-joined token, e.g. 3, 1 and 2 give 3/1/2.
		send(String.format("players %s %s %s %s %d/%d/%d", first_move_name, second_move_name, myName, opponentName, Win, Draw, Lose));
	}
	
	/**
	 * Produces move followed by space-separated values. Human passes a step already joined with a
	 * space, so the line carries two step tokens before the capture colour.
	 */
	void sendMove(String step, int capturePieceColor, int stepCount, int step_time, int total_spent_time, int time, int byoyomiTime) throws Warning
	{
		StringBuilder sb = new StringBuilder();
		sb.append("move ");
		sb.append(step); sb.append(' ');
		sb.append(capturePieceColor); sb.append(' ');
		sb.append(stepCount); sb.append(' ');
		sb.append(step_time); sb.append(' ');
		sb.append(total_spent_time); sb.append(' ');
		sb.append(time); sb.append(' ');
		sb.append(byoyomiTime);
		send(sb.toString());
	}
	
	void restartBoard() throws Warning
	{
		send("reset_board");
	}
	
	void sendResult(String result, String myName, String opponentName, int Win, int Draw, int Lose) throws Warning
	{
		send(String.format("result %s %s %s %d/%d/%d", result, myName, opponentName, Win, Draw, Lose));
	}
	
	@Override
	protected String getHtmlFileName()
	{
		// Open mode serves open.html and any other mode serves enter.html, both under the program
		// path's WebServer folder and the game name, e.g. .../WebServer/Geister/open.html.
		if(startMode == SettingFile.STARTMODE.OPEN)
		{
			return String.format("%s%sWebServer%s%s%sopen.html", ProgramPath.getProgramPath(), File.separator, File.separator, GameInfo.getGameName(), File.separator);
		}
		else
		{
			return String.format("%s%sWebServer%s%s%senter.html", ProgramPath.getProgramPath(), File.separator, File.separator, GameInfo.getGameName(), File.separator);
		}
	}

	@Override
	protected void boardCloseErrorListener()
	{
		// A new board is opened only when auto-restart is configured. A failure is logged and not
		// rethrown, so no further retry happens here.
		if(restart == Room_SettingFile.BoardDisconnectAutoRestart.YES)
		{
			try
			{
				game.openBoard(true);
			}
			catch (Warning e)
			{
				Message.printError("Auto Restart ERROR");
				e.printStackTrace(Message.errorStream);
			}
		}
	}
	
}
