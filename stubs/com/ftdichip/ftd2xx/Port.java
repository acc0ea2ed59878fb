/*
 * Stand-in for the FTDI D2XX Java library (a device driver, not served by any registry): a TCP
 * bridge to a device peer. See FTD2XX for how devices are named.
 */
package com.ftdichip.ftd2xx;

/**
 * The serial line settings of a device: only remembered, the peer sees plain bytes.
 */
public class Port {

	private final Device device;
	private boolean rts, dtr;
	private int baudRate;
	private FlowControl flowControl;
	private DataBits dataBits;
	private StopBits stopBits;
	private Parity parity;

	Port(Device device) {
		this.device = device;
	}

	public void setRTS(boolean on) throws FTD2xxException {
		device.checkOpen();
		rts = on;
	}

	public void setDTR(boolean on) throws FTD2xxException {
		device.checkOpen();
		dtr = on;
	}

	public void setBaudRate(int baudRate) throws FTD2xxException {
		device.checkOpen();
		this.baudRate = baudRate;
	}

	public void setFlowControl(FlowControl flowControl) throws FTD2xxException {
		device.checkOpen();
		this.flowControl = flowControl;
	}

	public void setDataCharacteristics(DataBits dataBits, StopBits stopBits, Parity parity)
			throws FTD2xxException {
		device.checkOpen();
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}
}
