package com.velnevo.usb;

import com.ftdichip.ftd2xx.Device;

/**
 * The devices one scan of a USBFinder detected.
 */
public class Velnevo {

	private final Device[] devices;

	public Velnevo(Device[] devices) {
		this.devices = devices;
	}

	public Device[] getDevices() {
		return devices;
	}
}
