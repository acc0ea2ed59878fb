/*
 * Stand-in for the FTDI D2XX Java library (a device driver, not served by any registry): a TCP
 * bridge to a device peer. See FTD2XX for how devices are named.
 */
package com.ftdichip.ftd2xx;

import java.io.IOException;

public class FTD2xxException extends IOException {

	private final FTD2XX.FT_STATUS status;

	public FTD2xxException(FTD2XX.FT_STATUS status) {
		super(status.name());
		this.status = status;
	}

	public FTD2xxException(FTD2XX.FT_STATUS status, Throwable cause) {
		super(status.name(), cause);
		this.status = status;
	}

	public FTD2XX.FT_STATUS getStatus() {
		return status;
	}
}
