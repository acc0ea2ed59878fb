package com.velnevo.usb;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.thread.Util;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A product on an FTDI USB device: text commands and Sitel firmware loads.
 */
public class VelnevoDevice {

	protected static Logger theLogger = Logger.getLogger(VelnevoDevice.class);
	protected Device d;

	public VelnevoDevice(Device d) {
		this.d = d;
	}

	public Device getDevice() {
		return d;
	}

	/**
	 * Sends the command ended by CR, bytes 1 ms apart, then leaves 500 ms for the reply.
	 */
	public void sendCommand(String command) {
		try {
			for (byte b : (command + "\r").getBytes()) {
				d.write(b);
				Util.Sleep(1);
			}
			Util.Sleep(500);
		} catch (FTD2xxException ex) {
			theLogger.error("Cannot send command " + command, ex);
		}
	}

	/**
	 * Asks the Sitel loader to erase (0x5a), waits for its 'C' (giving up after 100 other bytes or
	 * timeouts), sends the bundle entry by XMODEM-CRC, then 0xff; a reply other than 0xaa is only
	 * logged.
	 * 
	 * @return true when the image was sent
	 */
	public boolean loadSitelFirmware(FirmwareBundle fb, String firmwareFile) {
		try {
			theLogger.debug("Erasing old firmware");
			d.write(0x5a);
			for (int n = 0; n < 100; n++) {
				int v = d.read();
				if (v == 'C') {
					theLogger.debug("Ready to send firmware");
					d.setLatencyTimer(1);
					new FileDownloader(d).sendFileSitel(fb.getStream(firmwareFile));
					d.write(0xff);
					int b = d.read() & 0xff;
					if (b != 0xaa) {
						theLogger.debug(String.format("Last byte received: %x", b));
					}
					return true;
				}
				theLogger.debug(String.format("Got %d", v));
			}
			theLogger.error("Fail erase");
		} catch (IOException ex) {
			theLogger.error("Cannot load " + firmwareFile, ex);
		}
		return false;
	}
}
