package com.velnevo.usb;

import com.ftdichip.ftd2xx.Device;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The byte protocols that load code into a mic or a base through an FTDI device.
 */
public class FileDownloader {

	private static final int SOH = 0x01;
	private static final int EOT = 0x04;
	private static final int ACK = 0x06;
	private static final int PAD = 0x1a;
	private static final int MAX_TRIES = 10;

	private final Device d;

	public FileDownloader(Device d) {
		this.d = d;
	}

	/**
	 * SOH, length low, length high; the mic ACKs; the code bytes; the mic answers their XOR; ACK.
	 * 
	 * @throws NoMICException when the mic does not ACK the header
	 * @throws IOException when the mic's XOR is wrong
	 */
	public void sendBootCode(int[] code) throws IOException, NoMICException {
		d.write(SOH);
		d.write(code.length & 0xff);
		d.write((code.length >> 8) & 0xff);
		if (d.read() != ACK) {
			throw new NoMICException();
		}
		int xor = 0;
		for (int c : code) {
			d.write(c);
			xor ^= c & 0xff;
		}
		int r = d.read();
		if (r != xor) {
			throw new IOException(String.format("Boot code checksum %x, expected %x", r, xor));
		}
		d.write(ACK);
	}

	/**
	 * XMODEM-CRC, once the receiver asked for it with 'C': 128-byte blocks padded with 0x1a, each
	 * sent again (at most MAX_TRIES times) until ACKed, then EOT until ACKed. Closes the stream.
	 */
	public void sendFileSitel(InputStream is) throws IOException {
		try (InputStream in = is) {
			byte[] data = new byte[128];
			int blk = 1;
			int n;
			while ((n = in.readNBytes(data, 0, data.length)) > 0) {
				Arrays.fill(data, n, data.length, (byte) PAD);
				int crc = crc16(data);
				int tries = 0;
				do {
					if (++tries > MAX_TRIES)
						throw new IOException("Block " + blk + " not acknowledged");
					d.write(SOH);
					d.write(blk);
					d.write(~blk & 0xff);
					for (byte b : data)
						d.write(b);
					d.write(crc >> 8);
					d.write(crc & 0xff);
				} while (d.read() != ACK);
				blk = (blk + 1) & 0xff;
			}
			int tries = 0;
			do {
				if (++tries > MAX_TRIES)
					throw new IOException("EOT not acknowledged");
				d.write(EOT);
			} while (d.read() != ACK);
		}
	}

	/**
	 * The bytes as they are. Closes the stream.
	 */
	public void sendFileSimple(InputStream is) throws IOException {
		try (InputStream in = is) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				for (int i = 0; i < n; i++)
					d.write(buf[i]);
		}
	}

	// CRC-16 of XMODEM: polynomial 0x1021, starting from 0
	private static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xff) << 8;
			for (int i = 0; i < 8; i++)
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xffff;
		}
		return crc;
	}
}
