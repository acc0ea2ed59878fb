/*
 * Records status events from boxes to an object stream and replays them later as if they were
 * arriving live. setOutputFile opens the output and writes a version header. startTrace turns on
 * netstats on every box and sets the shared record flag, which gates the static
 * saveEvent(StatusEvent, InetAddress). Replay needs setInputFile before playEvents. A daemon
 * thread then reads events back, builds one tabbed box view per recorded IP on first sight, and
 * fires each event into that view's UDPClient.
 */
package com.velnevo.opal.tools;

import com.velnevo.events.BaseEvent;
import com.velnevo.events.StatusEvent;
import com.velnevo.network.BoxFinder;
import com.velnevo.network.Connection;
import com.velnevo.network.DuplicateIPError;
import com.velnevo.network.UDPClient;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.opal.BatteryStats;
import com.velnevo.opal.BoxPanel;
import com.velnevo.opal.Config;
import com.velnevo.opal.Diagnostics;
import com.velnevo.opal.NetworkStats;
import com.velnevo.opal.RSSI;
import com.velnevo.opal.status.SerializationVersion;
import com.velnevo.tree.Box;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class Trace implements Runnable {
	static public Logger theLogger = Logger.getRootLogger();

	/**
	 * record is set before netstats is turned on so the first answers are kept; setOutputFile must
	 * already have run, because saveEvent locks on oos.
	 */
	public void startTrace() {
		record = true;
		for (Box b : BoxFinder.getAllBoxes()) {
			b.getChat().sendCommand("netstats 1");
		}
	}

	public void stopTrace() {
		for (Box b : BoxFinder.getAllBoxes()) {
			b.getChat().sendCommand("netstats 0");
		}
		// The flag is cleared and the stream closed under the lock that saveEvent writes under, so
		// a write already in progress finishes before the close.
		synchronized (oos) {
			try {
				record = false;
				oos.close();
			} catch (IOException ex) {
				theLogger.error("Cannot close trace file", ex);
			}
		}
	}

	public void setOutputFile(FileOutputStream fos) {
		try {
			oos = new ObjectOutputStream(fos);
			SerializationVersion sv = new SerializationVersion();
			// The header goes through the overload that ignores record, since recording has not
			// started yet; replay only logs it.
			Trace.saveEvent(sv);
		} catch (FileNotFoundException ex) {
			theLogger.error("Trace: " + ex);
		} catch (IOException ex) {
			theLogger.error("Trace: " + ex);
		}
	}

	public void setInputFile(FileInputStream fis) {
		try {
			// Each class descriptor in the file passes through isTraceClass before loading; a
			// rejected one raises InvalidClassException, which run logs before it reads on.
			ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isTraceClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in trace file");
					}
					return super.resolveClass(desc);
				}
			};
			// A fresh map for each input file, holding one UDPClient per recorded IP.
			udpClients = new Hashtable<InetAddress, UDPClient>();
		} catch (FileNotFoundException ex) {
			theLogger.error("Trace: " + ex);
		} catch (IOException ex) {
			theLogger.error("Trace: " + ex);
		}

	}

	private static boolean isTraceClass(String name) {
		// The leading run of '[' plus an 'L', and any ';', are stripped so arrays are judged by
		// their element type: "[Ljava.lang.String;" gives "java.lang.String", and "[[I" gives "I".
		String element = name.replaceFirst("^\\[+L?", "").replace(";", "");
		// A one-letter element after '[' is a primitive array code such as "[B", which is
		// accepted.
		if (name.startsWith("[") && element.length() == 1) {
			return true;
		}
		return element.startsWith("java.") || element.startsWith("com.velnevo.");
	}

	public static void saveEvent(BaseEvent be) {
		try {
			synchronized (oos) {
				oos.writeObject(be);
				// reset drops the stream's memory of written objects, so an event written again is
				// serialized in full with its current state, not as a back-reference; flush puts
				// each event in the file at once.
				oos.reset();
				oos.flush();
			}
		} catch (IOException ex) {
			theLogger.error("Could not write " + be, ex);
		}

	}

	/**
	 * Takes live status: it writes nothing unless recording, keeps only base events marked
	 * recordable, and stamps them with the sender IP so replay can route them.
	 */
	public static void saveEvent(StatusEvent se, InetAddress ip) {
		if (!record)
			return;
		BaseEvent be = se.getBaseEvent();
		if (be == null || !be.isRecordable())
			return;
		be.setIP(ip);
		try {
			synchronized (oos) {
				oos.writeObject(be);
				oos.reset();
				oos.flush();
			}
		} catch (IOException ex) {
			theLogger.error("Could not write " + be, ex);
		}
	}

	public void playEvents() {
		playerThread = new Thread(this);
		// A daemon thread, so an unfinished replay does not keep the JVM running.
		playerThread.setDaemon(true);
		playerThread.start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				BaseEvent be = null;
				try {
					// The loop only ends through an exception; an EOFException at the end of the
					// file is the normal way out.
					be = (BaseEvent) ois.readObject();
				} catch (InvalidClassException ex) {
					theLogger.error("InvalidClass ", ex);
					continue;
				}
				if (be instanceof SerializationVersion) {
					// version header of the trace file, only logged
					theLogger.info(be);
					continue;
				}
				// then look for the correct "udp client"
				InetAddress ip;
				ip = be.getIP();
				// The first event from an IP builds a replay box with its own BoxPanel and
				// UDPClient.
				if (!udpClients.containsKey(ip)) {
					try {
						Box tBox = new Box(new Connection(ip.toString(), ""));
						UDPClient udp = new UDPClient();
						//  TODO we might need to create this within a separate thread otherwise the GUI will stall
						BoxPanel jtp = new BoxPanel(tBox, null);
						// create tabs that will need to replay event.
						tBox.add(new NetworkStats(jtp, "Network", null, udp));
						tBox.add(new RSSI(jtp, "RSSI", null, udp));
						tBox.add(new BatteryStats(jtp, "Battery", null, udp));
						tBox.add(new Diagnostics(jtp, "Monitor", null, udp));
						// All five tabs share one UDPClient, so each event fired on it reaches
						// every one of them.
						tBox.add(new Config(jtp, "Config", null, udp, NextGenView.DefaultNbChannels));

						// The IP is mapped only after every tab is built; on DuplicateIPError
						// nothing is mapped, that event is dropped, and the next event from the
						// same IP tries again.
						udpClients.put(ip, udp);
						NextGenView.BoxTabs.add(tBox.toString(), jtp);
						// The tab just added is the last one, so count minus one addresses it.
						NextGenView.BoxTabs.setToolTipTextAt(NextGenView.BoxTabs.getTabCount() - 1, tBox.getConnection().getIP());
						NextGenView.BoxTabs.setTabComponentAt(NextGenView.BoxTabs.getTabCount() - 1, jtp.getButtonTabComponent());
					} catch (DuplicateIPError ex) {
						//or just ignore it...
						continue;
					}
				}
				//then play the event vis the "udp client"
				UDPClient udp = udpClients.get(ip);
				// The recorded base event is wrapped in a StatusEvent, so the tabs receive it the
				// way they receive live status.
				StatusEvent se = new StatusEvent(be);
				udp.fireStatusChanged(se);
			}
		} catch (EOFException ex) {
			// we're done, just quit this thread...
		} catch (IOException ex) {
			theLogger.error("Could not read file", ex);
		} catch (ClassNotFoundException ex) {
			theLogger.error("Invalid file", ex);
		} finally {
			try {
				ois.close();
			} catch (IOException ex) {
				// the replay is over either way
			}
		}
	}

	/**
	 * Shared by all instances and null until setOutputFile; saveEvent and stopTrace both lock on
	 * it.
	 */
	private static ObjectOutputStream oos;
	private static ObjectInputStream ois;
	private Hashtable<InetAddress, UDPClient> udpClients;
	private Thread playerThread;
	/**
	 * Static so that the static saveEvent can test it.
	 */
	private static boolean record = false;
}
