package com.velnevo.usb;

import com.ftdichip.ftd2xx.Device;

/**
 * Told about the USB devices a USBFinder finds, opens and loses.
 */
public interface VelnevoDeviceListener {

	void onDeviceOpen(Device d);

	void onDeviceDetected(Velnevo usb);

	void onDeviceLost(Device d);

	void onWrongDLLVersion(int loaded, int required);
}
