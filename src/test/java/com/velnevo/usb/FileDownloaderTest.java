/*
 * Checks the three ways FileDownloader sends bytes to a mic: a framed boot code, an XMODEM-CRC
 * file and a raw file. setUp lists one device whose address is a local server socket and opens it,
 * so peer is the far end of that link. Each test queues the mic's answers with answer before
 * calling the downloader, then reads back what it wrote with assertSent.
 */
package com.velnevo.usb;

import static org.junit.Assert.assertArrayEquals;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2XX;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The byte protocols, against a socket peer that plays the mic: its answers are queued up front,
 * and what the downloader sent is read back afterwards.
 */
public class FileDownloaderTest {

	private ServerSocket server;
	private Socket peer;
	private FileDownloader fd;

	@Before
	public void setUp() throws IOException {
		// Port 0 picks a free port, and the device entry points at it.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("ftd2xx.devices", "Mic@127.0.0.1:" + server.getLocalPort());
		Device d = FTD2XX.listDevices()[0];
		d.open();
		// open has already connected, so accept takes the waiting connection; the 5 s timeout
		// makes a short write fail instead of hang.
		peer = server.accept();
		peer.setSoTimeout(5000);
		fd = new FileDownloader(d);
	}

	@After
	public void tearDown() throws IOException {
		System.clearProperty("ftd2xx.devices");
		peer.close();
		server.close();
	}

	private void answer(int... bytes) throws IOException {
		for (int b : bytes)
			peer.getOutputStream().write(b);
	}

	private void assertSent(int... expected) throws IOException {
		byte[] got = peer.getInputStream().readNBytes(expected.length);
		byte[] want = new byte[expected.length];
		for (int i = 0; i < want.length; i++)
			want[i] = (byte) expected[i];
		assertArrayEquals(want, got);
	}

	@Test
	public void bootCodeIsFramedAndChecked() throws Exception {
		// The mic answers ACK, then the XOR of the code: 0x12^0x34 = 0x26, and 0x26^0xff = 0xd9.
		answer(0x06, 0x12 ^ 0x34 ^ 0xff);
		fd.sendBootCode(new int[] { 0x12, 0x34, 0xff });
		// SOH, the byte count 3 then 0, the code itself, and the closing ACK.
		assertSent(0x01, 3, 0, 0x12, 0x34, 0xff, 0x06);
	}

	@Test(expected = NoMICException.class)
	public void bootCodeWithoutAckMeansNoMic() throws Exception {
		// Nothing is queued, so no ACK ever comes.
		fd.sendBootCode(new int[] { 0x12 });
	}

	@Test
	public void sitelFileGoesByXmodemCrcAndNakGetsAResend() throws Exception {
		answer(0x15, 0x06, 0x06); // NAK block 1, ACK it, ACK EOT
		fd.sendFileSitel(new ByteArrayInputStream("123456789".getBytes()));
		int[] block = new int[133];
		block[0] = 0x01;
		block[1] = 1;
		block[2] = 0xfe;
		byte[] data = new byte[128];
		// A 9-byte file fills one 128-byte block, padded with 0x1a.
		Arrays.fill(data, (byte) 0x1a);
		System.arraycopy("123456789".getBytes(), 0, data, 0, 9);
		for (int i = 0; i < 128; i++)
			block[3 + i] = data[i] & 0xff;
		int crc = crc16(data);
		block[131] = crc >> 8;
		block[132] = crc & 0xff;
		// The block is sent twice because the first copy was refused with NAK; EOT follows.
		assertSent(block);
		assertSent(block);
		assertSent(0x04);
	}

	@Test
	public void simpleFileGoesAsItIs() throws Exception {
		byte[] image = { 1, 2, 3, (byte) 0xff, 0x1a };
		fd.sendFileSimple(new ByteArrayInputStream(image));
		assertArrayEquals(image, peer.getInputStream().readNBytes(image.length));
	}

	// CRC-16/XMODEM, table-free
	private static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data)
			for (int i = 7; i >= 0; i--) {
				// Most significant bit first: when the message bit and the CRC's top bit differ,
				// the shifted CRC is XORed with 0x1021.
				boolean bit = ((b >> i) & 1) != ((crc >> 15) & 1);
				crc = ((crc << 1) & 0xffff) ^ (bit ? 0x1021 : 0);
			}
		return crc;
	}
}
