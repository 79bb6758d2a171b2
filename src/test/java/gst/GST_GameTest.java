/*
 * Plays whole games end to end: each test writes a temporary settings file, runs GST_Room.main on
 * a background thread, and acts as both board pages over WebSocket clients. The static block
 * copies every printed line into printed, so connect can find each board's address. Each page's
 * received lines go to its own queue. until waits up to 10 s per line for one starting with the
 * expected text, skipping others, and fails if none comes. Script steps run strictly in order.
 */
package gst;

import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GST_GameTest
{
	static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
	/**
	 * SET answers both red requests, seat 0 with 31-34 and seat 1 with 1-4; in END seat 0 answers
	 * the undo question with "next", which ends play, so both pages get close.
	 */
	static final String SET = "0<set|0>SET:31,32,33,34|1<set|1>SET:1,2,3,4|", END = "|0>next|0<close|1<close";
	/**
	 * Seat 1's view after 25 to 19: its reds on 1-4, its blues on 7-10, seat 0's ghosts as 3.
	 */
	static final String ONE_STEP = "1<0,2,2,2,2,0,0,1,1,1,1,0,0,0,0,0,0,0,0,3,0,0,0,0,0,0,3,3,3,0,0,3,3,3,3,0,0,0,0,0,1,";
	final WebSocket[] page = new WebSocket[2];
	final List<BlockingQueue<String>> lines = List.of(new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>());
	
	static
	{
		System.setOut(new PrintStream(System.out)
		{
			@Override
			public void println(String s)
			{
				printed.add(s);
				super.println(s);
			}
		});
	}
	
	static String until(BlockingQueue<String> queue, String start) throws InterruptedException
	{
		for(String s ; (s = queue.poll(10, TimeUnit.SECONDS)) != null ; )
		{
			if(s.startsWith(start))
			{
				return s;
			}
		}
		throw new AssertionError(start);
	}
	
	void connect(int i) throws Exception
	{
		String address = until(printed, "GST board: ");
		Thread.sleep(200);
		// The port is whatever follows "port=" in the printed address.
		page[i] = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + address.split("port=")[1]), new WebSocket.Listener()
		{
			@Override
			public CompletionStage<?> onText(WebSocket w, CharSequence text, boolean last)
			{
				lines.get(i).add(text.toString());
				// The client delivers further messages only after request(1).
				w.request(1);
				return null;
			}
		}).join();
	}
	
	// Script: "0>line" seat 0's page sends a line, "1<text" seat 1's gets one starting with text,
	// "0m25,19" seat 0 is asked to move and moves, "1x" seat 1's page closes and the new one connects.
	void play(String settings, String script) throws Exception
	{
		Path f = Files.createTempFile("setting", ".properties");
		// Extra settings come after the defaults; when a key repeats, the later line wins, so
		// "games=2" replaces games=1.
		Files.writeString(f, "first_player=a\nsecond_player=b\nboard_open=NONE\nboard_auto_restart=NO\ntime=300\nbyoyomi=10\ngames=1\n" + settings);
		Executors.newSingleThreadExecutor().submit(() ->
		{
			GST_Room.main(new String[] {f.toString()});
			return null;
		});
		connect(0);
		connect(1);
		for(String s : script.split("\\|"))
		{
			// The first character picks the seat, the second the kind of step.
			int i = s.charAt(0) - '0';
			String text = s.substring(2);
			if(s.charAt(1) == '<')
			{
				until(lines.get(i), text);
			}
			else if(s.charAt(1) == 'x')
			{
				// With board_auto_restart=YES the closed page is replaced, and connect waits for
				// the new address.
				page[i].sendClose(WebSocket.NORMAL_CLOSURE, "").join();
				connect(i);
			}
			else
			{
				if(s.charAt(1) == 'm')
				{
					until(lines.get(i), "genmove " + i);
					text = "MOV:" + text;
				}
				page[i].sendText(text, true).join();
			}
		}
	}
	
	@Test
	public void fourBlueTakenWinsThenEscapeWins() throws Exception
	{
		// Game 1: seat 0 takes the four blues on 7-10 and wins. Game 2: seat 1 moves first and
		// escapes from corner 35.
		play("games=2", "0<0,3,3,3,3,0,0,3,3,3,3,0,0|" + SET + "0m25,19|1m7,13|0m19,13|1<move 19 13 1 3 0 0 300 10|1m8,14|0m13,14|1m9,15|0m14,15|1m10,16"
			+ "|0m15,16|0<result win a b 1/0/0|1<result lose b a 0/0/1|0>next|1<reset_board|1<players b a b a 0/0/1|" + SET
			+ "1m10,11|0m25,24|1m11,17|0m24,25|1m17,23|0m25,24|1m23,29|0m24,25|1m29,35|0m25,24|1m35,-1|1<result win b a 1/0/1" + END);
	}
	
	@Test
	public void rulesRefuseIllegalSetsAndMoves() throws Exception
	{
		// Refused: 7 is not seat 0's, 31 twice, 25 to 13 spans two rows, 25 to 26 hits its own
		// ghost, 7 isn't its ghost, 25 is no corner.
		play("", "0>SET:31,32,33,7|0<illegal|0>SET:31,31,32,33|0<illegal|" + SET
			+ "0m25,13|0<illegal 25,13|0m25,26|0<illegal|0m7,13|0<illegal|0m25,-1|0<illegal|0>resign|0<result lose" + END);
	}
	
	@Test
	public void drawOfferDeclinedMovedOverThenAccepted() throws Exception
	{
		// A declined offer, then an offer overridden by a move, then one accepted by seat 0 give a
		// draw.
		play("", SET + "0<genmove 0|0>abort|0<abort 0|0>drawOffer|1<drawOffer|1>drawOffer 0|0<drawOffer 0|0>drawOffer|1<drawOffer|0>resign|0>drawOffer|1<drawOffer"
			+ "|0>MOV:25,19|1<move 25 19|1<genmove 1|1>drawOffer|0<drawOffer|0>drawOffer 1|1<drawOffer 1|0<result draw a b 0/1/0"
			+ "|0>undo 1|0<undo 0|0<close|1<close");
	}
	
	@Test
	public void localGameRefusesDrawAbortsAndUndoes() throws Exception
	{
		// After the resignation seat 0 has 0/0/1; undoing one step removes that loss, and the
		// later abort adds nothing, leaving 0/0/0.
		play("local=true", SET + "0m25,19|1m7,13|0<genmove 0|0>drawOffer|0<drawOffer 0|0>resign|0<result lose a b 0/0/1|0>undo 1"
			+ "|1<reset_board|" + ONE_STEP + "0,25 19,0,1,0,0,300,300|1<genmove 1|1>abort|0<result abort a b 0/0/0" + END);
	}
	
	@Test
	public void seatOutOfTimeLoses() throws Exception
	{
		// With no main time the clock fires after the 1 s byoyomi and seat 0 loses.
		play("time=0\nbyoyomi=1", SET + "0<genmove 0|0<result lose" + END);
	}
	
	@Test
	public void closedBoardReopensWhereTheGameIs() throws Exception
	{
		// The page seat 1 reopens while asked to move gets names, the board after one step and the
		// same move request.
		play("board_auto_restart=YES", SET + "0m25,19|1<genmove 1|1x|1<players a b b a 0/0/0|" + ONE_STEP + "1,25 19,0,1,0,0,300,300"
			+ "|1<genmove 1|1>resign|0<result win" + END);
	}
}
