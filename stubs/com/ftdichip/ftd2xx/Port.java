/*
 * Stand-in for the FTDI D2XX Java library (a device driver, not served by any registry): a TCP
 * bridge to a device peer. See FTD2XX for how devices are named.
 */
package com.ftdichip.ftd2xx;

/**
 * The serial line settings of a device: setting one only checks that the device is open; the
 * peer sees plain bytes.
 */
public class Port {

	private final Device device;

	Port(Device device) {
		this.device = device;
	}

	public void setRTS(boolean on) throws FTD2xxException {
		device.checkOpen();
	}

	public void setDTR(boolean on) throws FTD2xxException {
		device.checkOpen();
	}

	public void setBaudRate(int baudRate) throws FTD2xxException {
		device.checkOpen();
	}

	public void setFlowControl(FlowControl flowControl) throws FTD2xxException {
		device.checkOpen();
	}

	public void setDataCharacteristics(DataBits dataBits, StopBits stopBits, Parity parity)
			throws FTD2xxException {
		device.checkOpen();
	}
}
