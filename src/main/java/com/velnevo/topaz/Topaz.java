package com.velnevo.topaz;

import com.ftdichip.ftd2xx.BitBangMode;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.velnevo.Sitel;
import com.velnevo.events.EventFactory;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.mic.HardwareRev;
import com.velnevo.thread.StopableThread;
import com.velnevo.thread.Util;
import com.velnevo.usb.FileDownloader;
import com.velnevo.usb.VelnevoDevice;

import java.io.InputStream;

public class Topaz extends VelnevoDevice implements Runnable {

	public Topaz(Device d) {
		super(d);
		this.inputStream = d.getInputStream();
		eventFactory = new EventFactory();
	}

	public EventFactory getEventFactory() {
		return eventFactory;
	}

	public void connectPanel(TopazPanel tp) {
		this.tp = tp;
		eventFactory.addStatusListener(tp);
	}

	public void connectInstaller(TopazInstaller ti) {
		this.installer = ti;
	}

	public synchronized boolean isReady() {
		try {
			// check if we can program the station
			this.d.setBitBangMode(0, BitBangMode.CBUS);
			int bbm = this.d.getBitMode();
			// Bit 3 has to be set.
			return (bbm & 8) != 0;
		} catch (FTD2xxException ex) {
			theLogger.error("Cannot getBitBangMode", ex);
			return false;
		}
	}

	/**
	 *
	 * @param fb
	 * @param micNumber The zero-based number of the Mic
	 * @return true if the Mic was properly programmed.
	 */
	public boolean programMic(FirmwareBundle fb, int micNumber) {
		try {
			theLogger.info("Programming mic: " + (micNumber + 1));
			FileDownloader fd = new FileDownloader(this.d);
			this.stopReader();
			// wait for the reader to end: it must not read during the load, and startReader must start it again
			reader.waitThread();
			this.sendCommand(String.format("mic_load %d", micNumber + 1));
			// the mic's processor, and so its firmware, depends on its hardware revision
			HardwareRev hr = tp.getHardwareRev(micNumber + 1);
			Sitel.Processor p = (hr == HardwareRev.HR_OPAL)
				? Sitel.Processor.Sitel_14480 : Sitel.Processor.Sitel_14441;

			tp.setUnlinked(micNumber + 1);
			fd.sendFileSimple(fb.getStream(FirmwareBundle.getMicFirmware(p)));
			theLogger.info("Done programming mic: " + (micNumber + 1));
		}  catch (Throwable ex) {
			theLogger.error("Cannot program Mic ", ex);
			return false;
		} finally {
			this.startReader();
		}
		return true;
	}

	public boolean programBase(FirmwareBundle fb) {
		return loadSitelFirmware(fb, "topaz_fp.bin");
	}

	public void startReader() {
		if (reader == null || !reader.isAlive()) {
			keepReading = true;
			inputStream = this.d.getInputStream();
			reader = new StopableThread(this) {

				@Override
				public void cancelThread() {
					Topaz.this.stopReader();
				}

				@Override
				public void waitThread() {
					while (Topaz.this.reader.isAlive()) {
						Util.Sleep(1);
					}
				}
			};
			reader.start();
		}
	}

	public void stopReader() {
		keepReading = false;
	}

	// Runs until we are told to stop
	public void run() {
		try {
			int count;
			byte[] buffer = new byte[2048];

			// Clear the buffer before we enter the loop
			while (inputStream.available() > 0) {
				inputStream.read(buffer, 0, Math.min(inputStream.available(), buffer.length));
			}

			while (keepReading) {
				if ((count = inputStream.available()) > 0) {
					String text;
					Util.Sleep(100);
					count = inputStream.read(buffer, 0, Math.min(inputStream.available(), buffer.length));
					text = new String(buffer, 0, count);

					text = eventFactory.filterEvent(text);
					synchronized (tp.Output) {
						m_result += text;
						// Show the new text on the display
						this.tp.Output.append(text);

						// This will scroll to the bottom so the user can see the new text
						tp.Output.setCaretPosition(tp.Output.getText().length());
					}
					continue;
				}
				Util.Sleep(5);
			}

			Util.Sleep(100);
			// Clean up the buffer before we leave
			while (inputStream.available() > 0) {
				inputStream.read(buffer, 0, Math.min(inputStream.available(), buffer.length));
			}

		} catch (FTD2xxException ex) {
			theLogger.error("FTD2xxException ", ex);
		} catch (Throwable ex) {
			theLogger.error("InputStream error ", ex);
		}
	}
	private String m_result = "";
	private final EventFactory eventFactory;
	private InputStream inputStream;
	private StopableThread reader;
	private boolean keepReading;
	private TopazPanel tp;
	private TopazInstaller installer;
}
