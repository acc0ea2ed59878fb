package com.velnevo.usb;

/**
 * No mic answered in the selected slot.
 */
public class NoMICException extends Exception {

	public NoMICException() {
		super("No mic");
	}
}
