/*
 * Runs the room's games on a 6x6 board between two seats, keeping the board, the steps and the
 * clocks, and asking each seat's player for reds, moves and an undo. play alternates the first
 * seat, asks both seats to set reds, then loops: moves asks the side to move until a legal move,
 * draw, abort or loss. Each result goes into room.record and can be undone by replaying the kept
 * steps from start. cell, taken, spent, steps and the time lists change only through step and are
 * rebuilt by replay; isFinish is shared with both players and set by the clock.
 */
package gst;

import client.Packet;
import client.SettingFile;
import client.Warning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The rules of Geister and the room's games between its two seats.
 */
class GST_Game
{
	/**
	 * Results beside seats 0 and 1, which mean that seat won; NONE means the game goes on.
	 */
	private static final int NONE = -1, DRAW = 2, ABORT = 3;
	private final GST_Room room;
	private final SettingFile setting;
	private final Human[] players = new Human[2];
	private final BooleanHolder isFinish = new BooleanHolder(false);
	// Steps "from,to,eat,stepCount,stepTime,seat", their times and the mover's total.
	private final List<String> steps = new ArrayList<>();
	private final List<Integer> stepTime = new ArrayList<>(), totalTime = new ArrayList<>();
	/**
	 * The request each seat has yet to answer, or null; openBoard resends it to a reopened page.
	 */
	private final String[] asked = new String[2];
	// Cell codes: 0 empty, else colour (1 blue, 2 red) + 3 * seat.
	private int[] cell, start;
	// taken[seat][colour]: that seat's ghosts lost.
	private int[][] taken;
	/**
	 * Main time used per seat, in whole seconds.
	 */
	private int[] spent;
	/**
	 * first alternates per game; turn is the seat to move.
	 */
	private int first, turn;
	
	GST_Game(GST_Room room)
	{
		this.room = room;
		setting = room.setting;
	}
	
	void play() throws Warning
	{
		openBoard(false);
		for(int g = 0 ; g < setting.games ; g++)
		{
			first = g % 2;
			start = new int[36];
			for(int c = 1 ; c < 5 ; c++)
			{
				// Code 4 (seat 1 blue) goes on cells 1-4 and 7-10, code 1 (seat 0 blue) on 25-28
				// and 31-34; setRed turns four of each into red.
				start[c] = start[c + 6] = 4;
				start[c + 24] = start[c + 30] = 1;
			}
			// replay(0) resets board, counts and clocks to start.
			replay(0);
			isFinish.setValue(false);
			for(int i = 0 ; i < 2 ; i++)
			{
				if(g > 0)
				{
					players[i].restartBoard();
				}
				players[i].setColor(i);
				players[i].gameStart(i, i == first);
				sendNames(i);
				sendInfo(i);
			}
			for(int i = 0 ; i < 2 ; i++)
			{
				asked[i] = "set";
				Packet p = players[i].askSetRed();
				while(refused(i, p, setRed(i, p.getData())))
				{
					p = players[i].askSetRed();
				}
				asked[i] = null;
			}
			// From here start holds the chosen reds, so an undo replays from this position.
			start = cell.clone();
			while(true)
			{
				int r = moves();
				count(r, 1);
				for(int i = 0 ; i < 2 ; i++)
				{
					int[] w = room.record[i];
					// r < 2 here means the other seat won.
					players[i].sendGameResult(r == i ? "win" : r < 2 ? "lose" : r == DRAW ? "draw" : "abort", setting.names[i], setting.names[1 - i], w[0], w[1], w[2]);
				}
				Packet u = players[0].askUndo();
				// Only seat 0 is asked; action 33 means undo, anything else ends this game.
				if(u.getAction() != 33)
				{
					break;
				}
				count(r, -1);
				// The first number is how many steps to take back: with 5 steps, data "1" keeps 4;
				// too large a number keeps none.
				replay(Math.max(0, steps.size() - numbers(u.getData())[0]));
				for(int i = 0 ; i < 2 ; i++)
				{
					players[i].restartBoard();
					sendInfo(i);
				}
			}
		}
		for(Human h : players)
		{
			h.stopSearch();
		}
	}
	
	// Gives the winner's seat, DRAW or ABORT.
	private int moves() throws Warning
	{
		for(int r = NONE ; ; )
		{
			int s = turn;
			long t0 = System.currentTimeMillis();
			isFinish.setValue(false);
			// The clock fires after the mover's remaining time plus byoyomi: time 300, spent 20,
			// byoyomi 10 gives 290 s.
			CompletableFuture<Void> timeUp = CompletableFuture.runAsync(() -> isFinish.setValue(true), CompletableFuture.delayedExecutor(left(s) + setting.byoyomi, TimeUnit.SECONDS));
			Packet p;
			do
			{
				asked[s] = "genmove " + s;
				p = players[s].askMove(midboard(s));
				if(p != null && p.getAction() == 31)
				{
					p = offerDraw(s);
				}
			}
			while(p != null && !isFinish.getValue() && (p.getAction() == 0 || p.getAction() == 26 && refused(s, p, legal(s, numbers(p.getData())))));
			asked[s] = null;
			// Cancelled so this turn's timer can't set isFinish during a later turn.
			timeUp.cancel(false);
			if(p == null || isFinish.getValue() || p.getAction() == 30)
			{
				// No answer, any answer after the limit, or action 30 gives the other seat the
				// win.
				return 1 - s;
			}
			if(p.getAction() != 26)
			{
				return p.getAction() == 31 ? DRAW : ABORT;
			}
			// Time counts whole seconds since the request: 2500 ms counts as 2.
			if((r = move(s, numbers(p.getData()), (int) (System.currentTimeMillis() - t0) / 1000)) != NONE)
			{
				return r;
			}
		}
	}
	
	// Gives a move made meanwhile, action 31 (accepted) or an empty packet (declined).
	private Packet offerDraw(int s) throws Warning
	{
		// Each side clears it once done waiting.
		BooleanHolder semaphore = new BooleanHolder(true);
		Packet[] answer = new Packet[1];
		Thread t = new Thread(() ->
		{
			try
			{
				answer[0] = players[1 - s].askDrawOffer(semaphore);
			}
			catch(Warning e)
			{
			}
			semaphore.setValue(false);
		});
		t.start();
		Packet m = players[s].listenDrawOfferStep(semaphore);
		semaphore.setValue(false);
		try
		{
			t.join();
		}
		catch(InterruptedException e)
		{
		}
		// A move made meanwhile replaces the offer.
		if(m != null)
		{
			return m;
		}
		boolean accepted = answer[0] != null && answer[0].getData().equals("1");
		players[s].sendCommandResult("drawOffer", accepted ? 1 : 0);
		return accepted ? answer[0] : new Packet();
	}
	
	private boolean refused(int s, Packet p, boolean legal) throws Warning
	{
		if(!legal)
		{
			players[s].sendMessage("illegal " + p.getData(), 0, false);
		}
		return !legal;
	}
	
	// One step onto an empty cell or an opponent's ghost, or off (-1) for a blue on a far corner.
	private boolean legal(int s, int[] m)
	{
		int from = m[0], to = m[1];
		// Escaping needs a blue (code % 3 == 1) on a far corner: 0 or 5 for seat 0, 30 or 35 for
		// seat 1. For seat 0, 25 to 19 is one row up onto an empty cell, while 25 to 13 spans two
		// rows and is refused.
		return from >= 0 && from < 36 && cell[from] > 0 && cell[from] / 3 == s && (to == -1 ? cell[from] % 3 == 1 && from % 5 == 0 && from / 6 == 5 * s
			: to >= 0 && to < 36 && Math.abs(from / 6 - to / 6) + Math.abs(from % 6 - to % 6) == 1 && (cell[to] == 0 || cell[to] / 3 != s));
	}
	
	private boolean setRed(int s, String data)
	{
		// Works on a copy so a refused set leaves cell as it was.
		int[] next = cell.clone(), red = numbers(data);
		for(int c : red)
		{
			// Each cell must hold this seat's blue; a repeated cell is already red and fails, as
			// does any count but four.
			if(red.length != 4 || c < 0 || c > 35 || next[c] != 3 * s + 1)
			{
				return false;
			}
			next[c]++;
		}
		cell = next;
		return true;
	}
	
	private synchronized int move(int s, int[] m, int time) throws Warning
	{
		int o = 1 - s, eat = step(m[0], m[1], time);
		// Escaping or taking all four opposing blues wins, taking all four opposing reds loses;
		// the mover's own ghosts can't be taken on its own move.
		int r = m[1] < 0 || taken[o][1] == 4 ? s : taken[o][2] == 4 ? o : NONE;
		for(Human h : players)
		{
			h.sendMove(steps.get(steps.size() - 1), eat, steps.size(), time, spent[s], left(s), left(o), r != NONE, setting.byoyomi);
		}
		return r;
	}
	
	// Gives the colour captured.
	private int step(int from, int to, int time)
	{
		// Colour taken, 0 for an empty cell or an escape.
		int eat = to < 0 ? 0 : cell[to] % 3;
		if(to >= 0)
		{
			cell[to] = cell[from];
		}
		cell[from] = 0;
		// Column 0 counts steps that took nothing.
		taken[1 - turn][eat]++;
		spent[turn] += time;
		// For example "25,19,0,1,0,0": 25 to 19, nothing taken, step 1, 0 s, seat 0.
		steps.add(from + "," + to + "," + eat + "," + (steps.size() + 1) + "," + time + "," + turn);
		stepTime.add(time);
		totalTime.add(spent[turn]);
		turn = 1 - turn;
		return eat;
	}
	
	private void replay(int keep)
	{
		// Copied before clearing, since subList is a view of steps; keep must not exceed
		// steps.size().
		List<String> kept = new ArrayList<>(steps.subList(0, keep));
		steps.clear();
		stepTime.clear();
		totalTime.clear();
		cell = start.clone();
		taken = new int[2][3];
		spent = new int[2];
		turn = first;
		for(String k : kept)
		{
			int[] f = numbers(k);
			// Replaying each step's stored time rebuilds spent and the totals, with turn
			// alternating from first.
			step(f[0], f[1], f[4]);
		}
	}
	
	private void count(int r, int d)
	{
		// record[i] holds wins, draws, losses: r = 0 adds a win for seat 0 and a loss for seat 1,
		// d = -1 takes them back, ABORT changes nothing.
		for(int i = 0 ; r != ABORT && i < 2 ; i++)
		{
			room.record[i][r == DRAW ? 1 : r == i ? 0 : 2] += d;
		}
	}
	
	private int left(int s)
	{
		return Math.max(0, setting.time - spent[s]);
	}
	
	private static int[] numbers(String data)
	{
		return Arrays.stream(data.split(",")).mapToInt(x -> Integer.parseInt(x.trim())).toArray();
	}
	
	private String midboard(int p)
	{
		StringBuilder sb = new StringBuilder();
		for(int c : cell)
		{
			// The opponent's ghosts all show as 3, hiding their colour.
			sb.append(c == 0 ? 0 : c / 3 == p ? c % 3 : 3).append(',');
		}
		// For seat 1 after 25 to 19 the string ends "0,0,0,0,1,1,25 19,1,0".
		sb.append(taken[p][1] + "," + taken[p][2] + "," + taken[1 - p][1] + "," + taken[1 - p][2] + "," + turn + "," + steps.size());
		for(String k : steps)
		{
			// The first comma becomes a space, so the part before the next comma is "from to".
			sb.append(',').append(k.replaceFirst(",", " ").split(",")[0]);
		}
		sb.append(',').append(steps.size());
		for(String k : steps)
		{
			sb.append(',').append(k.split(",")[2]);
		}
		return sb.toString();
	}
	
	private void sendNames(int i)
	{
		int[] w = room.record[i];
		players[i].setPlayerName(setting.names[first], setting.names[1 - first], setting.names[i], setting.names[1 - i], w[0], w[1], w[2]);
	}
	
	private void sendInfo(int i) throws Warning
	{
		players[i].setGameInfo(setting, midboard(i), left(i), new int[] {left(0), left(1)}, stepTime.toArray(new Integer[0]), totalTime.toArray(new Integer[0]));
	}
	
	// true: a new board for each seat whose page closed.
	synchronized void openBoard(boolean restart) throws Warning
	{
		for(int i = 0 ; i < 2 ; i++)
		{
			SettingFile.STARTMODE mode = i == 0 ? SettingFile.STARTMODE.OPEN : SettingFile.STARTMODE.ENTER;
			if(!restart)
			{
				players[i] = new Human(setting.boardOpen, mode, setting.autoRestart, room, this, setting.local, true, true, true);
				players[i].setOppoisHuman(true);
				players[i].setisFinish(isFinish);
			}
			else if(!players[i].isBoardConnected())
			{
				GST_Board b = new GST_Board(setting.boardOpen, mode, setting.autoRestart, room, this, true, true, true);
				// Starting inside the lock means a notify taken under the same lock can't come
				// before wait begins.
				synchronized(b)
				{
					b.start();
					try
					{
						b.wait();
					}
					catch(InterruptedException e)
					{
					}
				}
				players[i].resetBoard(b);
				sendNames(i);
				// The new page gets the whole game so far, then any request still unanswered.
				b.sendInitBoard(midboard(i), steps.toArray(new String[0]), steps.stream().map(k -> k.split(",")[2]).toArray(String[]::new), stepTime.toArray(new Integer[0]), totalTime.toArray(new Integer[0]), new int[] {left(0), left(1)}, i);
				if(asked[i] != null)
				{
					b.send(asked[i]);
				}
			}
		}
	}
}
