package com.velnevo.topaz;

import com.velnevo.encryption.DesCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plays an HD Dual base as the TCP peer of the FTDI stand-in: answers its text commands with
 * reports, takes the base image (0x5a, 'C', XMODEM-CRC, 0xff) and a mic image after mic_load.
 * Closing it unplugs the base. Manual runs: TopazPeer PORT BUNDLE_DIR [base mic1 mic2] ("-" = none).
 */
public class TopazPeer extends Thread {

	static final byte[] BASE_IMAGE = image(256, 7), MIC_IMAGE = image(300, 11);
	/** Version of the base, null for a base that never answers */
	volatile String base;
	/** Version of command mic 1 and 2 (report channels 0 and 1), null when not linked */
	final String[] mic = new String[2];
	/** False for mics that do not link again after their load */
	volatile boolean relinks = true;
	volatile byte[] baseImage;
	final byte[][] micImage = new byte[2][];
	final List<String> commands = new CopyOnWriteArrayList<String>();
	final ServerSocket server;
	private Socket s;
	private InputStream in;
	private OutputStream out;

	public TopazPeer(int port, String base, String mic1, String mic2) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		this.base = base;
		mic[0] = mic1;
		mic[1] = mic2;
		setDaemon(true);
		start();
	}

	public static void main(String[] a) throws Exception {
		writeBundle(new File(a[1]), "2.7.0");
		boolean some = a.length > 2;
		new TopazPeer(Integer.parseInt(a[0]), some ? none(a[2]) : "2.5.0", some ? none(a[3]) : "2.6.1",
				some ? none(a[4]) : "2.7.0").join();
	}

	private static String none(String v) {
		return v.equals("-") ? null : v;
	}

	/** Writes the encrypted bundle dir/version.zip that the installer reads */
	static File writeBundle(File dir, String version) throws IOException {
		dir.mkdirs();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			String[][] entries = {{"manifest", "solo.bin\n"}, {"solo.bin", "solo"}};
			for (String[] e : entries) {
				z.putNextEntry(new ZipEntry(e[0]));
				z.write(e[1].getBytes());
			}
			z.putNextEntry(new ZipEntry("topaz_fp.bin"));
			z.write(BASE_IMAGE);
			for (String m : new String[] {"mic_14441.bin", "mic_14480.bin"}) {
				z.putNextEntry(new ZipEntry(m));
				z.write(MIC_IMAGE);
			}
		}
		File f = new File(dir, version + ".zip");
		new DesCipher("BUNDLE_CIPHER_KEY_PLACEHOLDER").encrypt(new ByteArrayInputStream(zip.toByteArray()),
				new FileOutputStream(f));
		return f;
	}

	private static byte[] image(int n, int k) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * k);
		return b;
	}

	public void close() throws IOException {
		server.close();
		if (s != null)
			s.close();
	}

	public void run() {
		try {
			s = server.accept();
			in = s.getInputStream();
			out = s.getOutputStream();
			pause();
			for (int m = 0; m < 2; m++)
				if (mic[m] != null && base != null)
					report(m);
			StringBuilder line = new StringBuilder();
			for (int c; (c = in.read()) != -1;) {
				if (c == 0x5a && line.length() == 0 && base != null)
					receiveBase();
				else if (c != '\r')
					line.append((char) c);
				else {
					command(line.toString().trim());
					line.setLength(0);
				}
			}
		} catch (IOException ex) {
			// unplugged
		}
	}

	private void send(String text) throws IOException {
		out.write((text + "\r\n").getBytes());
		out.flush();
	}

	private void command(String c) throws IOException {
		commands.add(c);
		String[] w = c.split(" ");
		if (base == null)
			return;
		if (w[0].equals("version")) {
			if (w.length > 1)
				base = w[1];
			send("{ Version topaz " + base + " }");
		} else if (w[0].equals("ota") && w[2].equals("version")) {
			mic[Integer.parseInt(w[1]) - 1] = w[3];
		} else if (w[0].equals("ota") && w[2].equals("status")) {
			report(Integer.parseInt(w[1]) - 1);
		} else if (c.equals("show_nvram")) {
			send("0000: 01 23 45 67 89 00 00 00\r\n0020: 11 22 33 44 55 00 00 00\r\n0040: 66 77 88 99 aa 00 00 00");
		} else if (c.equals("show_nvram 0xa0")) {
			send("00a0: 00 00 00 00 00 00 00 00 03 14 14 00 00 1e 00 00");
		} else if (w[0].equals("mic_load")) {
			int m = Integer.parseInt(w[1]) - 1;
			micImage[m] = readUntilSilence();
			if (relinks)
				relink();
		}
	}

	private void report(int m) throws IOException {
		send(mic[m] == null ? "{ mic " + m + " 2 }"
				: "{ mic " + m + " 1 }{ mic " + m + " 3 HR_OPAL }{ mic " + m + " 5 " + mic[m] + " }");
	}

	private static void pause() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
		}
	}

	// The mic image: raw bytes, the first within 5 s, ended by a pause
	private byte[] readUntilSilence() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		s.setSoTimeout(5000);
		try {
			for (int c; (c = in.read()) != -1; s.setSoTimeout(400))
				b.write(c);
		} catch (SocketTimeoutException ex) {
			s.setSoTimeout(0);
		}
		return b.toByteArray();
	}

	// After a load the base reboots or the mic restarts: the linked mics report again
	private void relink() throws IOException {
		pause();
		for (int m = 0; m < 2; m++)
			if (mic[m] != null)
				send("{ mic " + m + " 1 }");
	}

	private void receiveBase() throws IOException {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		out.write('C');
		for (int c; (c = in.read()) == 0x01;) {
			byte[] blk = in.readNBytes(132);
			int crc = 0;
			for (int i = 2; i < 130; i++) {
				crc ^= (blk[i] & 0xff) << 8;
				for (int k = 0; k < 8; k++)
					crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xffff;
			}
			boolean ok = crc == ((blk[130] & 0xff) << 8 | (blk[131] & 0xff)) && (blk[0] ^ blk[1]) == -1;
			if (ok)
				image.write(blk, 2, 128);
			out.write(ok ? 0x06 : 0x15);
		}
		out.write(0x06); // EOT
		if (in.read() == 0xff)
			out.write(0xaa);
		baseImage = image.toByteArray();
		relink();
	}
}
