package com.velnevo.REG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Keeps the latest register report of each type and index, as the docking station's reader
 * builds them, until a waiter takes it or it is cleared.
 */
public class RegEventFactory
{
	static Logger theLogger = Logger.getLogger(RegEventFactory.class);

	/** How long waitReg waits for a report, in ms. */
	private static final long WAIT_TIME = 2000;

	private static final Map<String, RegEvent> events = new HashMap<String, RegEvent>();

	/**
	 * Parses "{ REG <type> <index> <value...> }" and stores it. Other reports are ignored (null);
	 * a bad type or index throws.
	 */
	public static RegEvent build(String s)
	{
		StringTokenizer st = new StringTokenizer(s);
		st.nextToken();
		if (!st.nextToken().equalsIgnoreCase("REG")) {
			return null;
		}
		RegEvent.DataType type = RegEvent.DataType.valueOf(st.nextToken().toUpperCase());
		int index = Integer.parseInt(st.nextToken());
		List<String> values = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals("}")) {
				break;
			}
			values.add(token);
		}
		RegEvent re = new RegEvent(type, index, values.toArray(new String[values.size()]));
		theLogger.debug(re);
		synchronized (events) {
			events.put(key(type, index), re);
			events.notifyAll();
		}
		return re;
	}

	/** Forgets the stored report of this type and index, if any. */
	public static void clearEvent(RegEvent.DataType type, int index)
	{
		synchronized (events) {
			events.remove(key(type, index));
		}
	}

	/**
	 * Takes the report of this type and index, waiting for it at most WAIT_TIME ms.
	 *
	 * @return the report, or null if none came
	 */
	public static RegEvent waitReg(RegEvent.DataType type, int index)
	{
		long end = System.currentTimeMillis() + WAIT_TIME;
		synchronized (events) {
			long left;
			while (!events.containsKey(key(type, index))
					&& (left = end - System.currentTimeMillis()) > 0) {
				try {
					events.wait(left);
				} catch (InterruptedException ex) {
					break;
				}
			}
			return events.remove(key(type, index));
		}
	}

	private static String key(RegEvent.DataType type, int index)
	{
		return type + ":" + index;
	}
}
