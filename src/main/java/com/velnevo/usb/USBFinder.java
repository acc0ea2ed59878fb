package com.velnevo.usb;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2XX;
import com.velnevo.thread.StopableThread;
import com.velnevo.thread.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Polls the USB devices from its own thread. While scanning, devices whose description is one of
 * the product names go to onDeviceDetected, and scanning stops until resume(). Detected devices
 * that disappear go to onDeviceLost. The subclasses tell the other listeners.
 */
public abstract class USBFinder implements VelnevoDeviceListener {

	protected static Logger theLogger = Logger.getLogger(USBFinder.class);
	private static final long POLL_PERIOD = 500;

	protected List<VelnevoDeviceListener> listener = new CopyOnWriteArrayList<VelnevoDeviceListener>();
	protected Device dev;
	private final List<String> productNames = new CopyOnWriteArrayList<String>();
	private final List<Device> devices = new CopyOnWriteArrayList<Device>();
	private volatile boolean scanning = true;
	private volatile boolean keepPolling = true;
	// Not "extends Thread": Thread.resume() is final, and resume() here means "scan again"
	private final StopableThread poller = new StopableThread(this::poll) {

		@Override
		public void cancelThread() {
			keepPolling = false;
		}

		@Override
		public void waitThread() {
			while (isAlive()) {
				Util.Sleep(1);
			}
		}
	};

	/**
	 * Starts polling at once; the first look is one period later, once the subclass has added its
	 * product names and listeners.
	 */
	public USBFinder(String name) {
		poller.setName(name);
		poller.setDaemon(true);
		poller.start();
	}

	/**
	 * Called when the last detected device is lost.
	 */
	public void clearDisplay() {
	}

	public void onWrongDLLVersion(int loaded, int required) {
		theLogger.error(String.format("USB library version %x, %x required", loaded, required));
	}

	public void addProductName(String name) {
		productNames.add(name);
	}

	public void addVelnevoDeviceListener(VelnevoDeviceListener l) {
		listener.add(l);
	}

	/** The detected devices not lost yet */
	public int getNumberOfDevices() {
		return devices.size();
	}

	/** Scan for new devices again */
	public void resume() {
		scanning = true;
	}

	private void poll() {
		while (keepPolling) {
			Util.Sleep(POLL_PERIOD);
			try {
				List<Device> present = Arrays.asList(FTD2XX.listDevices());
				for (Device d : devices) {
					if (!present.contains(d)) {
						theLogger.info(poller.getName() + ": USB device lost");
						devices.remove(d);
						onDeviceLost(d);
						if (devices.isEmpty())
							clearDisplay();
					}
				}
				if (!scanning)
					continue;
				List<Device> found = new ArrayList<Device>();
				for (Device d : present)
					if (!devices.contains(d) && productNames.contains(d.getDeviceDescriptor().getProductDescription()))
						found.add(d);
				if (!found.isEmpty()) {
					theLogger.info(poller.getName() + ": " + found.size() + " USB device(s) detected");
					devices.addAll(found);
					scanning = false;
					onDeviceDetected(new Velnevo(found.toArray(new Device[found.size()])));
				}
			} catch (Throwable ex) {
				theLogger.error(poller.getName(), ex);
			}
		}
	}
}
