/*
 * Stand-in for the FTDI D2XX Java library (a device driver, not served by any registry): a TCP
 * bridge to a device peer. See FTD2XX for how devices are named.
 */
package com.ftdichip.ftd2xx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices are named by the system property ftd2xx.devices =
 * "&lt;product description&gt;@&lt;host&gt;:&lt;port&gt;[,...]" (loopback hosts only). No property: no devices.
 */
public class FTD2XX {

	public enum FT_STATUS {
		FT_DEVICE_NOT_OPENED, FT_IO_ERROR
	}

	// The last device plugged in on each entry: it keeps its identity from one listing to the next
	private static final Map<String, Device> known = new HashMap<String, Device>();

	/**
	 * The devices of the property whose peer is there, as on a USB bus: a device whose peer closed
	 * the connection is not listed, and the entry's next peer is a new device.
	 */
	public static synchronized Device[] listDevices() {
		List<Device> l = new ArrayList<Device>();
		String p = System.getProperty("ftd2xx.devices");
		if (p != null) {
			for (String e : p.split(",")) {
				Device d = known.get(e);
				if (d == null || d.isGone()) {
					int at = e.lastIndexOf('@');
					int colon = e.lastIndexOf(':');
					d = new Device(e.substring(0, at), e.substring(at + 1, colon),
							Integer.parseInt(e.substring(colon + 1)));
					if (!d.plug())
						continue;
					known.put(e, d);
				}
				l.add(d);
			}
		}
		return l.toArray(new Device[l.size()]);
	}
}
