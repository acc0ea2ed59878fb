package com.velnevo.opal.mic;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2XX;

import com.velnevo.encryption.DesCipher;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.opal.DockingStationPanel;

import java.awt.Component;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plays a charger base for the FTDI stand-in: the TCP peer of "description@127.0.0.1:port", with
 * mics docked in some of its 8 physical slots. The slot is the low nibble of the device's CBUS
 * bit-bang value (read from the stand-in's device in this JVM); once the base has switched mode, a
 * docked mic whose slot was just selected and sent nothing sends STX, then takes boot code, the
 * loader's 0x5a requests, an XMODEM-CRC image and CR-terminated commands.
 */
public class ChargerBasePeer {

	public static class Mic {
		public final String ipui, mask;
		public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		public final ByteArrayOutputStream image = new ByteArrayOutputStream();
		public volatile int bootCodes;

		Mic(String ipui, String mask) {
			this.ipui = ipui;
			this.mask = mask;
		}
	}

	enum State { TEXT, AWAIT_SOH, HEADER, CODE, CODE_ACK, LOADER, LOADER2, XMODEM, END }

	public final Mic[] slots = new Mic[8];
	public final List<Integer> bitModes = Collections.synchronizedList(new ArrayList<Integer>());
	private final String entry;
	private final String description;
	private final ServerSocket server;
	private volatile Socket socket;
	private OutputStream out;
	private State state = State.TEXT;
	private int selected = -1, count, xor, length;
	private long selectTime;
	private boolean quiet, moded;
	private final StringBuilder line = new StringBuilder();
	private final ByteArrayOutputStream block = new ByteArrayOutputStream();

	public ChargerBasePeer(String description, int port) throws IOException {
		this.description = description;
		server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		entry = description + "@127.0.0.1:" + port;
		thread(this::serve);
	}

	public Mic dock(int slot, String ipui, String mask) {
		return slots[slot] = new Mic(ipui, mask);
	}

	/** Plugs the base in (names it in ftd2xx.devices) and returns its tab once shown */
	public DockingStationPanel plugIn() throws Exception {
		System.setProperty("ftd2xx.devices", entry);
		DockingStationPanel[] tab = new DockingStationPanel[1];
		until(10, () -> (tab[0] = tab()) != null);
		return tab[0];
	}

	/** Unplugs the base and waits for its tab to go */
	public void unplug() throws Exception {
		server.close();
		if (socket != null)
			socket.close();
		until(10, () -> tab() == null);
		System.clearProperty("ftd2xx.devices");
	}

	/** This base's tab, if shown */
	public DockingStationPanel tab() {
		for (Component c : NextGenView.BoxTabs.getComponents())
			if (c instanceof DockingStationPanel && ((DockingStationPanel) c).getDockingStation().getDevice()
					.getDeviceDescriptor().getProductDescription().equals(description))
				return (DockingStationPanel) c;
		return null;
	}

	/** Waits up to that many seconds for the condition */
	public static void until(int seconds, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "charger base peer");
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		try {
			socket = server.accept();
			socket.setTcpNoDelay(true);
			out = socket.getOutputStream();
			thread(this::watch);
			int b;
			while ((b = socket.getInputStream().read()) != -1)
				receive(b);
		} catch (IOException ex) {
			// unplugged
		}
	}

	// Follows the slot selection; a docked mic selected 1.3 s ago and sent nothing since sends STX
	private void watch() {
		Device dev = null;
		for (Device d : FTD2XX.listDevices())
			if (d.getDeviceDescriptor().getProductDescription().equals(description))
				dev = d;
		int last = -1;
		while (!socket.isClosed()) {
			try {
				Thread.sleep(5);
				int m = dev.getBitMode();
				synchronized (this) {
					if (m != last) {
						bitModes.add(m);
						last = m;
						selected = (m & 0xf) < 8 ? m & 0xf : -1;
						moded |= selected < 0;
						selectTime = System.currentTimeMillis();
						quiet = true;
					} else if (quiet && moded && selected >= 0 && slots[selected] != null
							&& System.currentTimeMillis() - selectTime > 1300) {
						quiet = false;
						state = State.AWAIT_SOH;
						send(2);
					}
				}
			} catch (Exception ex) {
				// not opened yet: the device is listed before the finder opens it
			}
		}
	}

	private void send(int... bytes) throws IOException {
		for (int b : bytes)
			out.write(b);
	}

	private synchronized void receive(int b) throws IOException {
		quiet = false;
		Mic mic = selected >= 0 ? slots[selected] : null;
		if (mic == null)
			return;
		switch (state) {
			case AWAIT_SOH:
				if (b == 1) {
					state = State.HEADER;
					count = length = 0;
					return;
				}
				break;
			case HEADER:
				length |= b << (8 * count);
				if (++count == 2) {
					state = State.CODE;
					count = xor = 0;
					send(6);
				}
				return;
			case CODE:
				xor ^= b;
				if (++count == length) {
					state = State.CODE_ACK;
					mic.bootCodes++;
					send(xor);
				}
				return;
			case CODE_ACK:
				// the host's ACK, unless it came once the next slot was selected
				state = State.LOADER;
				if (b == 6)
					return;
			case LOADER:
			case LOADER2:
				if (b == 0x5a) {
					send(state == State.LOADER ? 0x80 : 'C');
					state = state == State.LOADER ? State.LOADER2 : State.XMODEM;
					block.reset();
					return;
				}
				break;
			case XMODEM:
				if (b == 4 && block.size() == 0) {
					state = State.END;
					send(6);
					return;
				}
				block.write(b);
				if (block.size() == 133) {
					byte[] k = block.toByteArray();
					block.reset();
					int crc = crc16(k, 3, 128);
					boolean ok = k[0] == 1 && (k[1] & 0xff) == (~k[2] & 0xff) && ((k[131] & 0xff) << 8 | (k[132] & 0xff)) == crc;
					if (ok)
						mic.image.write(k, 3, 128);
					send(ok ? 6 : 0x15);
				}
				return;
			case END:
				state = State.TEXT;
				send(0xaa);
				return;
			default:
		}
		state = State.TEXT;
		if (b == '\r') {
			String c = line.toString();
			line.setLength(0);
			mic.commands.add(c);
			String reply = c.equals("config") ? "IPUI = " + mic.ipui + "\r\nCarriers = " + mic.mask
					: c.equals("mic_type") ? "Microphone Type = 1" : c.equals("attn") ? "RF power = 15" : "OK " + c;
			out.write((reply + "\r\n").getBytes());
		} else if (b != '\n') {
			line.append((char) b);
		}
	}

	/**
	 * Writes the encrypted bundle dir/version.zip (manifest, a solo file, topaz_fp.bin, both mic
	 * images, miccmd.txt with the script lines) and returns it.
	 */
	public static File makeBundle(File dir, String version, byte[] micImage, String... script) throws IOException {
		dir.mkdirs();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			String[][] entries = { { "manifest", "solo.bin\n" }, { "solo.bin", "base" }, { "topaz_fp.bin", "topaz" },
					{ "mic_14441.bin", "old mic" }, { "miccmd.txt", String.join("\n", script) } };
			for (String[] e : entries) {
				z.putNextEntry(new ZipEntry(e[0]));
				z.write(e[1].getBytes());
			}
			z.putNextEntry(new ZipEntry("mic_14480.bin"));
			z.write(micImage);
		}
		File f = new File(dir, version + ".zip");
		new DesCipher("DES-KEY-PLACEHOLDER").encrypt(new ByteArrayInputStream(zip.toByteArray()), new FileOutputStream(f));
		return f;
	}

	private static int crc16(byte[] data, int off, int len) {
		int crc = 0;
		for (int j = off; j < off + len; j++) {
			crc ^= (data[j] & 0xff) << 8;
			for (int i = 0; i < 8; i++)
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xffff;
		}
		return crc;
	}
}
