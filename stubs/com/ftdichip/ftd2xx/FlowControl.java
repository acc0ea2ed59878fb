/*
 * Stand-in for the FTDI D2XX Java library (a device driver, not served by any registry): a TCP
 * bridge to a device peer. See FTD2XX for how devices are named.
 */
package com.ftdichip.ftd2xx;

public enum FlowControl {
	NONE
}
