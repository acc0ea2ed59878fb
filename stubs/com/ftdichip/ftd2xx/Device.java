/*
 * Stand-in for the FTDI D2XX Java library (a device driver, not served by any registry): a TCP
 * bridge to a device peer. See FTD2XX for how devices are named.
 */
package com.ftdichip.ftd2xx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayDeque;

/**
 * FTD2XX.listDevices() connects to the peer that plays the device, and open() takes that
 * connection. Bytes written go to the peer; bytes from the peer wait in the receive queue until
 * read. Control calls only check that the device is open; the bit-bang value is remembered.
 */
public class Device {

	/** How long read() waits for a byte before it returns -1 */
	private static final int READ_TIMEOUT = 1000;

	private final String host;
	private final int port;
	private final DeviceDescriptor descriptor;
	private final Port serialPort = new Port(this);
	private final ArrayDeque<Byte> queue = new ArrayDeque<Byte>();
	private Socket socket;
	private volatile OutputStream out;
	private boolean gone;
	private int bitMode;

	private final InputStream in = new InputStream() {

		@Override
		public int read() throws IOException {
			return Device.this.read();
		}

		// Waits for one byte like read(), then takes what else is queued, up to len
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			int c = Device.this.read();
			if (c == -1)
				return -1;
			b[off] = (byte) c;
			int n = 1;
			synchronized (queue) {
				while (n < len && !queue.isEmpty())
					b[off + n++] = queue.poll();
			}
			return n;
		}

		@Override
		public int available() throws IOException {
			return getReceiveQueueStatus();
		}
	};

	Device(String description, String host, int port) {
		this.descriptor = new DeviceDescriptor(description);
		this.host = host;
		this.port = port;
	}

	/**
	 * Connects to the peer, if it is there (a loopback address only), and starts queueing what it
	 * sends: the device is plugged in.
	 */
	boolean plug() {
		try {
			InetAddress a = InetAddress.getByName(host);
			if (!a.isLoopbackAddress())
				return false;
			socket = new Socket(a, port);
			socket.setTcpNoDelay(true);
			final InputStream sin = socket.getInputStream();
			Thread pump = new Thread("ftd2xx " + descriptor.getProductDescription()) {
				@Override
				public void run() {
					pump(sin);
				}
			};
			pump.setDaemon(true);
			pump.start();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	public void open() throws FTD2xxException {
		if (isGone())
			throw new FTD2xxException(FTD2XX.FT_STATUS.FT_DEVICE_NOT_OPENED);
		try {
			out = socket.getOutputStream();
		} catch (IOException ex) {
			throw new FTD2xxException(FTD2XX.FT_STATUS.FT_DEVICE_NOT_OPENED, ex);
		}
	}

	// Moves the peer's bytes to the receive queue until the peer closes the connection
	private void pump(InputStream sin) {
		byte[] b = new byte[1024];
		try {
			int n;
			while ((n = sin.read(b)) != -1) {
				synchronized (queue) {
					for (int i = 0; i < n; i++)
						queue.add(b[i]);
					queue.notifyAll();
				}
			}
		} catch (IOException ex) {
			// the connection is gone
		}
		synchronized (queue) {
			gone = true;
			queue.notifyAll();
		}
	}

	/** True once the peer closed the connection: the device is unplugged. */
	boolean isGone() {
		synchronized (queue) {
			return gone;
		}
	}

	void checkOpen() throws FTD2xxException {
		if (out == null)
			throw new FTD2xxException(FTD2XX.FT_STATUS.FT_DEVICE_NOT_OPENED);
	}

	public Port getPort() {
		return serialPort;
	}

	public void write(int b) throws FTD2xxException {
		checkOpen();
		try {
			out.write(b);
		} catch (IOException ex) {
			throw new FTD2xxException(FTD2XX.FT_STATUS.FT_IO_ERROR, ex);
		}
	}

	/**
	 * The next received byte (0..255), or -1 when none came within READ_TIMEOUT ms.
	 * 
	 * @throws FTD2xxException when the queue is empty and the peer closed the connection
	 */
	public int read() throws FTD2xxException {
		checkOpen();
		long end = System.currentTimeMillis() + READ_TIMEOUT;
		synchronized (queue) {
			while (queue.isEmpty()) {
				long left = end - System.currentTimeMillis();
				if (gone)
					throw new FTD2xxException(FTD2XX.FT_STATUS.FT_IO_ERROR);
				if (left <= 0)
					return -1;
				try {
					queue.wait(left);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					return -1;
				}
			}
			return queue.poll() & 0xff;
		}
	}

	public InputStream getInputStream() {
		return in;
	}

	public int getReceiveQueueStatus() throws FTD2xxException {
		checkOpen();
		synchronized (queue) {
			return queue.size();
		}
	}

	public void purgeReceiveBuffer() throws FTD2xxException {
		checkOpen();
		synchronized (queue) {
			queue.clear();
		}
	}

	public void setLatencyTimer(int ms) throws FTD2xxException {
		checkOpen();
	}

	public void setBitBangMode(int value, BitBangMode mode) throws FTD2xxException {
		checkOpen();
		bitMode = value;
	}

	/** The last bit-bang value set */
	public int getBitMode() throws FTD2xxException {
		checkOpen();
		return bitMode;
	}

	public void setUSBParameters(int inTransferSize, int outTransferSize) throws FTD2xxException {
		checkOpen();
	}

	public DeviceDescriptor getDeviceDescriptor() {
		return descriptor;
	}

	public EEPROM getEEPROM() {
		return new EEPROM(this);
	}
}
