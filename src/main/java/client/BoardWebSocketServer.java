/*
 * Serves one board page over a WebSocket on a port the system picks. onStart prints the local HTML
 * file's address with that port appended, and may open it in a browser. Only the latest page to
 * connect is kept: each line it sends is queued for recv, and send reaches it only while it is
 * open. onOpen notifies waiters on this object, so a caller can start the server inside
 * synchronized and wait for a page. A close before stopWebServer counts as losing the board and
 * calls boardCloseErrorListener.
 */
package client;

import java.awt.Desktop;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Web-socket server of one board page, on a free port.
 */
public abstract class BoardWebSocketServer extends WebSocketServer
{
	private final Room_SettingFile.BoardOpenType type;
	private final String name;
	private final boolean needCloseWeb;
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private volatile WebSocket page;
	private volatile boolean stopped;
	
	public BoardWebSocketServer(Room_SettingFile.BoardOpenType type, SettingFile.STARTMODE startMode, Object room, Object game, String name, boolean isCLI, boolean isPlay, boolean needCloseWeb) throws Warning
	{
		// Port 0 asks the system for a free port, which getPort then reports.
		super(new InetSocketAddress(0));
		this.type = type;
		this.name = name;
		this.needCloseWeb = needCloseWeb;
	}
	
	protected abstract String getHtmlFileName();
	
	protected abstract void boardCloseErrorListener();
	
	@Override
	public void onStart()
	{
		// The printed line ends in "?port=" and the port number; a page or client takes the port
		// from there.
		String address = new File(getHtmlFileName()).toURI() + "?port=" + getPort();
		Message.printInfo("%s board: %s", name, address);
		if(type == Room_SettingFile.BoardOpenType.BROWSER && Desktop.isDesktopSupported())
		{
			try
			{
				Desktop.getDesktop().browse(URI.create(address));
			}
			catch(Exception e)
			{
				Message.printError(e.toString());
			}
		}
	}
	
	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake)
	{
		// A later connection replaces the earlier one as the target of send.
		page = conn;
		synchronized(this)
		{
			// Wakes a thread that started this server inside synchronized(this) and is waiting
			// there for a page.
			notifyAll();
		}
	}
	
	@Override
	public void onMessage(WebSocket conn, String message)
	{
		lines.add(message);
	}
	
	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote)
	{
		// Closes after stopWebServer are expected; any other close stops the server on a new
		// thread, so this callback returns without waiting for stop, and reports the board as
		// lost.
		if(!stopped)
		{
			new Thread(() ->
			{
				stopWebServer();
				boardCloseErrorListener();
			}).start();
		}
	}
	
	@Override
	public void onError(WebSocket conn, Exception ex)
	{
		Message.printError(ex.toString());
	}
	
	public boolean isConnected()
	{
		return page != null && page.isOpen();
	}
	
	// Lines to a closed page are dropped: a reopened board gets the position anew.
	public void send(String text)
	{
		if(isConnected())
		{
			page.send(text);
		}
	}
	
	public String recv(long timeoutMillis) throws Warning
	{
		try
		{
			// A timeout gives null; an interrupt also ends in the timeout Warning below.
			String line = lines.poll(timeoutMillis, TimeUnit.MILLISECONDS);
			if(line != null)
			{
				return line;
			}
		}
		catch(InterruptedException e)
		{
		}
		throw new Warning(Warning.Type.WEBSERVER_RECV_TIMEOUT);
	}
	
	public String recv() throws Warning
	{
		// Long.MAX_VALUE milliseconds makes the wait unbounded in practice.
		return recv(Long.MAX_VALUE);
	}
	
	public void stopWebServer()
	{
		// Set first so the close that stopping causes does not call the listener.
		stopped = true;
		if(needCloseWeb)
		{
			// Sent before stop while the page can still receive it.
			send("close");
		}
		try
		{
			stop(1000);
		}
		catch(InterruptedException e)
		{
		}
	}
}
