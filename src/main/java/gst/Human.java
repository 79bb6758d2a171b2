/*
 * Acts as a player whose moves come from a browser board. Each ask method sends a command to the
 * GST_Board, polls its replies with a 50-unit timeout until a usable one arrives, then wraps it in
 * a Packet. The constructor blocks until something notifies on the board object. Between timeouts
 * the polling loops check a shared flag and return null once it says to stop: isFinish for moves
 * and setup, or the semaphore passed in for draw offers. setisFinish must be called before askMove
 * or askSetRed can time out.
 */
package gst;

import client.Message;
import client.Packet;
import client.Room_SettingFile;
import client.SettingFile;
import client.Warning;

import org.apache.commons.lang3.exception.ExceptionUtils;

class Human extends SearchConnect 
{
	private GST_Board board;
	private int playerNum;
	private boolean oppoIsHuman;
	private BooleanHolder isFinish = null;
	private final int TIMEOUT = 50;
	private String color;
	private boolean isLocal; 
	
	
	Human(Room_SettingFile.BoardOpenType type, SettingFile.STARTMODE startMode, Room_SettingFile.BoardDisconnectAutoRestart restart, GST_Room room, GST_Game game, boolean isLocal, boolean isCLI, boolean isPlay,boolean needCloseWeb) throws Warning
	{
		board = new GST_Board(type, startMode, restart, room, game, isCLI, isPlay, needCloseWeb);
		board.start();
		Message.printInfo(">> Wait for Board connecting");
		synchronized (board)
		{
			try
			{
				// Any exception, including an interrupt, is swallowed, so construction then
				// continues as if connected.
				board.wait();
			}
			catch (Exception e)
			{
			}
		}
		Message.printInfo(">> Board connected");
		this.isLocal = isLocal;
		color = "unknown";
	}

	@Override
	protected Packet askMove(String ghostCodeInfo) throws Warning
	{
		
		// Messages are tested in order, so one containing MOV: is a move even if it also holds
		// another keyword. A declined draw offer or abort, or an unrecognised message, loops back
		// and sends genmove again.
		while(true) 
		{
			board.send(String.format("genmove %d", playerNum));
			String result = "";
			do 
			{
				try 
				{
					result = board.recv(TIMEOUT);
				}
				catch (Warning w)
				{
					switch(w.getType())
					{
						case WEBSERVER_RECV_TIMEOUT:
							
							if(isFinish.getValue())
								return null;
							break;
							
						default:
							Message.printError(ExceptionUtils.getStackTrace(w));
							return null;
					}
				}	
			} 
			while(result.equals(""));

			Packet p = new Packet();
			if (result.contains("MOV:"))
			{
				p.setAction((short) 26);
				p.setData(result.split(":")[1]);
				return p ;
			}
			else if(result.contains("resign")) 
			{
				p.setAction((short) 30);
				return p ;
			}
			else if(result.contains("drawOffer")) 
			{
				// Draw offers reach the game only against a remote human; otherwise the board is
				// told drawOffer 0.
				if(oppoIsHuman && !isLocal) 
				{
					p.setAction((short) 31);
					return p ;
				}
				else 
				{
					sendCommandResult("drawOffer", 0);
				}
			}
			else if(result.contains("abort")) 
			{
				if(isLocal) 
				{
					p.setAction((short) 32);
					return p ;
				}
				else 
				{
					sendCommandResult("abort", 0);
				}
			}
		}	
	}

	@Override
	protected Packet askSetRed() throws Warning
	{
		board.send("set");
		String result = "";
		do 
		{
			try 
			{
				result = board.recv(TIMEOUT);
			}
			catch (Warning w)
			{
				switch(w.getType())
				{
					case WEBSERVER_RECV_TIMEOUT:
						if(isFinish.getValue())
							return null;
						break;
						
					default:
						Message.printError(ExceptionUtils.getStackTrace(w));
						return null;
				}
			}	
		} 
		while(!result.split(":")[0].equals("SET"));
		
		if(result.endsWith("\r\n"))
		{
			result = result.substring(0,result.length()-2);
		}
		Packet p = new Packet();
		p.setAction((short) 23);
		p.setData(result.split(":")[1]);
		return p;
	}

	@Override
	protected void sendMove(String data, int capturePieceColor, int noEatFlip, int step_time, int total_spent_time, int time, int oppoTime, boolean isLast, int byoyomiTime) throws Warning
	{
		String[] split_data = data.split(",");
		// Field 5 of data is compared with playerNum: when it differs, this player's time is sent,
		// otherwise the opponent's. noEatFlip fills the board's step count slot.
		board.sendMove(split_data[0] + ' ' + split_data[1], capturePieceColor, noEatFlip, step_time, total_spent_time, playerNum!= Integer.parseInt(split_data[5])? time: oppoTime, byoyomiTime);
		
	}

	@Override
	protected void sendMessage(String data, int capturePieceColor, boolean isMoveAck) throws Warning
	{
		board.send(data);
	}
	
	void sendGameResult(String result, String myName, String opponentName, int Win, int Draw, int Lose) throws Warning
	{
		board.sendResult(result, myName, opponentName, Win, Draw, Lose);
	}
	
	void setPlayerName(String first_move_name, String second_move_name, String myName, String opponentName, int Win, int Draw, int Lose)
	{
		board.sendPlayerName(first_move_name, second_move_name, myName, opponentName, Win, Draw, Lose);
	}

	Packet askDrawOffer(BooleanHolder semaphore) throws Warning 
	{
		board.send("drawOffer");
		String result = "";
		do 
		{
			try 
			{
				result = board.recv(TIMEOUT);
			}
			catch (Warning w)
			{
				switch(w.getType())
				{
					case WEBSERVER_RECV_TIMEOUT:
						// Unlike askMove, polling stops when the semaphore turns false.
						if(!semaphore.getValue())
							return null;
						break;
						
					default:
						Message.printError(ExceptionUtils.getStackTrace(w));
						return null;
				}
			}
		} 
		while(result.equals(""));

		short action = 31;
		
		Message.printInfo("Action: %d", action);
        // The reply's second space token is the data, so "drawOffer 1" yields "1"; a reply without
        // a space throws ArrayIndexOutOfBoundsException.
        return new Packet(action, result.split(" ")[1]);
	}

	
	Packet askUndo() throws Warning
	{
		
		Packet p = new Packet();
		// Blocks with no timeout, and any reply not containing undo returns an empty Packet.
		String result = board.recv();
		
		if(result.contains("undo")) 
		{
			if(isLocal) 
			{
				p.setAction((short) 33);
				// substring(5) drops the leading undo and space, then spaces become commas, so
				// undo 3 4 gives 3,4.
				p.setData(String.join(",", result.substring(5).split(" ")));
			}
			else 
			{
				sendCommandResult("undo", 0);
			}
		}
		
		return p;
	}

	Packet listenDrawOfferStep(BooleanHolder semaphore) throws Warning
	{
		
		String result = "";
		do 
		{
			try 
			{
				result = board.recv(TIMEOUT);
			}
			catch (Warning w)
			{
				switch(w.getType())
				{
					case WEBSERVER_RECV_TIMEOUT:
						if(!semaphore.getValue())
							return null;
						break;
						
					default:
						Message.printError(ExceptionUtils.getStackTrace(w));
						return null;
				}
			}
		} 
		while(result.equals(""));
		
		Packet p = new Packet();
		if(result.contains("MOV")) 
		{
			p.setAction((short) 26);
			p.setData(result.split(":")[1]);
		}	
		
		// Anything other than a move yields an empty Packet rather than null.
		return p ;
	}
	
	void sendCommandResult(String type, int result) throws Warning
	{
		board.send(String.format("%s %d", type, result));
	}
	
	void restartBoard() throws Warning
	{
		board.restartBoard();
	}
	
	void setColor(int color) 
	{
		// Values other than 0, 1 and 2 leave the colour unchanged.
		switch(color) 
		{
		case 0:
			this.color = "0";
			break;
		case 1:
			this.color = "1";
			break;
		case 2:
			this.color = "unknown";
			break;
		}
	}
	
	void setOppoisHuman(boolean isHuman)
	{
		oppoIsHuman = isHuman;
	}
	
	void setisFinish(BooleanHolder isFinish) 
	{
		this.isFinish = isFinish;
	}
	
	void resetBoard(GST_Board new_board) 
	{
		board = new_board;
	}
	
	boolean isBoardConnected()
	{
		return board.isConnected();
	}

	@Override
	protected void setGameInfo(SettingFile setting, String midboard, int myTime, int[] player_times, Integer[] step_time, Integer[] total_spent_time) throws Warning
	{
		// Always sends player number 0, whatever gameStart stores.
		board.sendInitBoard(midboard, step_time, total_spent_time, player_times, 0);
	}

	@Override
	protected void gameStart(int playerNum, boolean firstMove) throws Warning
	{
		this.playerNum = playerNum;
	}

	@Override
	protected void stopSearch()
	{
		// Sets the inherited finish flag before stopping the board's web server.
		finish = true;
		board.stopWebServer();
	}


	@Override
	protected String getInteractiveLog()
	{
		return "";
	}


}
