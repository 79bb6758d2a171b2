/*
 * Declares what a seat's player must do: answer requests for a move or a red set, take in moves,
 * messages and game information, start a game, stop, and give its log.
 */
package gst;

import client.Packet;
import client.SettingFile;
import client.Warning;

/**
 * A seat's player as GST_Game drives it.
 */
abstract class SearchConnect
{
	protected boolean finish;
	
	protected abstract Packet askMove(String ghostCodeInfo) throws Warning;
	
	protected abstract Packet askSetRed() throws Warning;
	
	protected abstract void sendMove(String data, int capturePieceColor, int noEatFlip, int step_time, int total_spent_time, int time, int oppoTime, boolean isLast, int byoyomiTime) throws Warning;
	
	protected abstract void sendMessage(String data, int capturePieceColor, boolean isMoveAck) throws Warning;
	
	protected abstract void setGameInfo(SettingFile setting, String midboard, int myTime, int[] player_times, Integer[] step_time, Integer[] total_spent_time) throws Warning;
	
	protected abstract void gameStart(int playerNum, boolean firstMove) throws Warning;
	
	protected abstract void stopSearch();
	
	protected abstract String getInteractiveLog();
}
