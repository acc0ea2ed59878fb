/*
 * Talks to one remote box over UDP: start sends a "hello" datagram, then runs two daemon threads
 * over the same run method, one receiving datagrams and one acting as a watchdog. processMessage
 * parses the received text, stamps the arrival time and turns the packet into a typed StatusEvent
 * chosen by its second token. fireStatusChanged then hands that event to each registered
 * StatusListener. The watchdog reads the arrival time to fire lost and restored events, and stop
 * sets a volatile flag that ends both threads, after which the socket is closed.
 */
package com.velnevo.network;

import com.velnevo.events.BaseEvent;
import com.velnevo.events.ConfigEvent;
import com.velnevo.events.MicStatus;
import com.velnevo.events.RssiEvent;
import com.velnevo.events.StatusEvent;
import com.velnevo.events.StatusListener;
import com.velnevo.events.VersionStatus;
import com.velnevo.nextgen.OptionDialog;
import com.velnevo.opal.status.AudioProcessor;
import com.velnevo.opal.status.EqzSetting;
import com.velnevo.opal.status.GainSetting;
import com.velnevo.opal.status.NameEvent;
import com.velnevo.opal.status.NetStats;
import com.velnevo.opal.status.PowerStats;
import com.velnevo.opal.status.RFStatus;
import com.velnevo.opal.status.TestStatus;
import com.velnevo.opal.status.UpdateStatus;
import com.velnevo.opal.tools.Trace;
import com.velnevo.thread.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Simple UDP client. Listens for UDP messages and routes them to StatusListeners.
 */
public class UDPClient implements Runnable, PreferenceChangeListener 
{
	static Logger theLogger = Logger.getLogger(UDPClient.class);
	private ArrayList<StatusListener> status;
	private InetAddress IPAddress;
	private Thread udpThread;
	private Thread WatchDog;
	private DatagramSocket clientSocket;
	/**
	 * Time of the last received datagram in milliseconds, written by the receiving thread and read
	 * by the watchdog.
	 */
	private long lastLantronixMessage;
	private static final int SIZE = 1024;
	private static final int PORT = 6455;

	
	/** 
	 * Creates a client without socket or address; all fields stay unset.
	 */
	public UDPClient() {
	}
	
	/**
	 * Construct Client.
	 * 
	 * @param address
	 *            IP address or host name to listen to.
	 */
	public UDPClient(String address) throws UnknownHostException,SocketException {
		UDPClient_(address);
	}

	private void UDPClient_(String address) throws SocketException, UnknownHostException
	{
		this.address = address;
		
		// port_offset is static, so each new client gets the next port: the first uses 6455, the
		// second 6456, and so on.
		port = PORT + port_offset;
		port_offset++;

		// The socket binds an unspecified local port; port is used only as the destination for
		// hello.
		clientSocket = new DatagramSocket();
		IPAddress = InetAddress.getByName(address);
		OptionDialog.PrefUDP.addPreferenceChangeListener(this);
		theLogger.setLevel(Level.toLevel(OptionDialog.PrefUDP.getValue("level", "All")));

		this.doDisconnect = false;

	}

	public void setBaseId(int id) {
		this.id = id;
	}

	/** Returns port being used by this client. */
	public int getPort() {
		// This is the remote port hello is sent to, not the local port of the socket.
		return port;
	}

	/** Request client to disconnect. */
	public void stop() {
		doDisconnect = true;
	}

	/** Start reading UDP data from socket. */
	public void start() throws IOException {
		// hello runs first, so if sending fails no thread is started.
		hello();

		// Start client reading thread.
		udpThread = new Thread(this);
		udpThread.setDaemon(true);
		udpThread.start();

		// Same Runnable as udpThread; run tells the two apart by comparing the current thread with
		// WatchDog.
		WatchDog = new Thread(this);
		WatchDog.setDaemon(true);
		WatchDog.start();
	}

	public void hello() throws IOException
	{
		// Send a hello to the remote box.
		String message = "hello";

		byte[] sendData = new byte[SIZE];
		sendData = message.getBytes();

		Util.Sleep(500);
		// The length is the char count of "hello", 5, which equals its byte count because the text
		// is ASCII.
		DatagramPacket sendPacket = new DatagramPacket(sendData, message.length(),
				IPAddress, port);

		clientSocket.send(sendPacket);
	}

	/** Operate client thread. */
	public void run() 
	{
		try {
			// Short receive timeout so the disconnect flag is checked often
			clientSocket.setSoTimeout(5);
		} 
		catch (SocketException ex) {
			theLogger.error(ex);
		}

		// If this is the watchdog timer
		if (Thread.currentThread() == WatchDog) 
		{
			boolean alive = true;
			// Starts the clock at launch so the box gets a full 12 s before it is reported lost.
			lastLantronixMessage = System.currentTimeMillis();
			long Delta = 12000L;
			
			while(!doDisconnect)
			{
				if (alive) 
				{
					// Checks run every 5 s, so a box last heard at t=0 is reported lost at the
					// first check past 12000 ms. At 15000 ms, 0 < 3000 fires StatusEvent(1) once,
					// and the alive flag stops repeats until a new message fires StatusEvent(2).
					if (lastLantronixMessage < System.currentTimeMillis() - Delta) 
					{
						StatusEvent se = new StatusEvent(1);
						fireStatusChanged(se);
						alive = false;
					}
				} 
				else 
				{ 
					if (lastLantronixMessage > (System.currentTimeMillis() - Delta)) 
					{
						StatusEvent se = new StatusEvent(2);
						fireStatusChanged(se);
						alive = true;
					}
				}
				Util.Sleep(5000);
			}
		}
		// The watchdog also reaches this loop once its own loop ends; it sees doDisconnect at once
		// and closes the socket as well.
		while(true) 
		{
			if (doDisconnect) 
			{
				theLogger.debug(String.format("UDPClient %s: disconnected", address));
				clientSocket.close();
				return;
			}

			try 
			{
				// A new buffer on each pass; datagrams longer than 1024 bytes are cut to 1024.
				byte[] receiveData = new byte[SIZE];
				DatagramPacket receivePacket = new DatagramPacket(receiveData,
						receiveData.length);

				// Blocks at most 5 ms; with the 50 ms sleep below, the stop flag is checked about
				// every 55 ms.
				clientSocket.receive(receivePacket);
				int len = receivePacket.getLength();
				if (len > 0) 
				{
					// build the string and remove unused characters
					String message = new String(receivePacket.getData())
							.substring(0, len);

					processMessage(message);
				}
			} 
			catch (SocketTimeoutException ex) 
			{
				// socket timeouts will occur often.
			} 
			catch (Throwable ex) 
			{
				// Any other failure, including one thrown out of processMessage, is logged at
				// debug and the loop carries on.
				theLogger.debug("UDP exception: ", ex);
			}
			Util.Sleep(50);
		}
	}

	/** 
	 * Process message. Break into appropriate status event packets.
	 * 
	 * @param s
	 */
	public void processMessage(String s) 
	{
		
		// Tokens are split on whitespace. The expected form is "{ source ...", where source picks
		// the status type and the whole string s is passed to its constructor.
		StringTokenizer st = new StringTokenizer(s);
		// Kept for the logs in fireStatusChanged; because it is never cleared, events the watchdog
		// fires later log this last message.
		rawMessage = s;
		// Stamped before any check, so every datagram, even a malformed one, counts as a sign of
		// life for the watchdog.
		lastLantronixMessage = System.currentTimeMillis();
		// An empty or blank message makes nextToken throw NoSuchElementException here, outside the
		// try blocks below, so it reaches the receive loop.
		String token = st.nextToken();
		if(!token.equals("{"))
		{
			// Not a valid packet
			theLogger.error("Bad token: " + token + " " + s);
			return;
		}
			
		// First token should be packet id
		String from = st.nextToken();
		try
		{
			try
			{
				if (from.equalsIgnoreCase("Lan")) 
				{
					// The response from the Lantronix should be as follows
					// The first value will be command (OK or name)
					// It it is name the value will be the Name of the Box
					String tok1 = st.nextToken();
					// "{ Lan OK" needs no event, as the arrival time is already stamped above.
					if(tok1.equals("OK"))
					{
						// Its a keep alive handled by the watch dog timer
						return;
					}
					else if (tok1.equalsIgnoreCase("name")) 
					{
						String name = st.nextToken();
						StatusEvent se = new StatusEvent(new NameEvent(name));
						fireStatusChanged(se);
						return;
					}
					theLogger.info(s);
					return;
				} 
				else if (from.equalsIgnoreCase("Version")) {
					
					StatusEvent se = new StatusEvent(new VersionStatus(s));
					fireStatusChanged(se);
					return;
				} 
				else if (from.endsWith("netstat")) {
					
					// Unlike the other branches this matches by case-sensitive suffix, so any
					// source ending in "netstat" lands here.
					StatusEvent se = new StatusEvent(new NetStats(s));
					fireStatusChanged(se);
					return;
				}
				else if (from.equalsIgnoreCase("rssi"))
				{
		
					fireStatusChanged(new StatusEvent(new RssiEvent(s)));
					return;
				}
				else if (from.equalsIgnoreCase("Eqz")) {
					
					StatusEvent se = new StatusEvent(new EqzSetting(s));
					fireStatusChanged(se);
					return;
				}
				else if (from.equalsIgnoreCase("config")) {
					
					StatusEvent se = new StatusEvent(new ConfigEvent(s));
					fireStatusChanged(se);
					return;
				} 
				else if (from.equalsIgnoreCase("Gain")) {
					
					// Gain, test and power events pass an explicit number with their object (7, 9
					// and 12); the other branches use the one-argument constructor.
					StatusEvent se = new StatusEvent(7, new GainSetting(s));
					fireStatusChanged(se);
					return;
				} 
				else if (from.equalsIgnoreCase("updater")) {
					
					StatusEvent se = new StatusEvent(new UpdateStatus(s));
					fireStatusChanged(se);
					return;
				} 
				else if (from.equalsIgnoreCase("test")) {
					
					StatusEvent se = new StatusEvent(9, new TestStatus(s));
					fireStatusChanged(se);
					return;
				} 
				else if (from.equalsIgnoreCase("mic")) {
					
					MicStatus ms = new MicStatus(s);
					StatusEvent se = new StatusEvent(ms);
					fireStatusChanged(se);
					return;
				} 
				else if (from.equalsIgnoreCase("rf")) {
					
					RFStatus rf = new RFStatus(s);
					StatusEvent se = new StatusEvent(rf);
					fireStatusChanged(se);
					return;
				} 
				else if (from.equalsIgnoreCase("dsp")) {
					
					StatusEvent se = new StatusEvent(new AudioProcessor(s));
					fireStatusChanged(se);
					return;
				} 
				else if (from.equalsIgnoreCase("power")) {
					
					StatusEvent se = new StatusEvent(12, new PowerStats(s));
					fireStatusChanged(se);
					return;
				} 
				else {
					theLogger.error("[UDP] Bad processor: " + s);
				}
			}
			catch(Throwable ex) {
				// Parse errors thrown by the status constructors, or a missing third token after
				// "Lan", are logged here with the full message.
				theLogger.error("Bad message: " + s,ex);
			}
		} 
		catch(Throwable e) {
		}
	}

	/** 
	 * Support listeners for StatusEvents.
	 *
	 * @param s status listener
	 */
	public void addStatusListener(StatusListener s) {
		// The list is created on the first add, so removeStatusListener needs a prior add.
		if (status == null) {
			status = new ArrayList<StatusListener>();
		}
		status.add(s);
	}

	public void removeStatusListener(StatusListener s) {
		status.remove(s);
	}

	/** Fire status to all listeners. */
	public void fireStatusChanged(StatusEvent se) {
		// Every event is traced with the remote address before listeners run, even when none are
		// registered.
		Trace.saveEvent(se, IPAddress);
		if (status != null) {
			for (int i = 0; i < status.size(); i++) {
				StatusListener sl = status.get(i);
				// Each listener is called in its own try, so one that throws does not stop the
				// rest.
				try {
					sl.onStatusChanged(se);
				} catch (Throwable e) {
					theLogger.error("Error processing UDP message " + rawMessage, e);
				}
			}
		}
		
		BaseEvent be = se.getBaseEvent();
		if (be != null) {
			// Checked after all listeners have run; an event whose BaseEvent is null skips this
			// log.
			if (be.alreadyHandled() == false) {
				if (rawMessage != null) {
					theLogger.info("Unhandled event: " + rawMessage);
				}
				else {
					theLogger.info("Unhandled event: " + be);
				}
			}
		}
	}

	/**
	 * Static counter shared by all instances, giving each new client the next port.
	 */
	private static int port_offset = 0;
	private int port;
	private int id;
	private String rawMessage;
	/**
	 * volatile so that a stop call from any thread is seen by both loops.
	 */
	private volatile boolean doDisconnect;
	private String address;
	private static SimpleDateFormat tsf;
	private static FileAppender handler = null;

	@Override
	public void preferenceChange(PreferenceChangeEvent evt) 
	{
		String key = evt.getKey();
		String value = evt.getNewValue();
		// Only "level" is handled; log4j maps an unknown value to DEBUG, and the logger is static,
		// so this changes logging for every UDPClient.
		if (key.equals("level")) {
			Level l = Level.toLevel(value);
			theLogger.setLevel(l);
		}
		
	}
	
}
