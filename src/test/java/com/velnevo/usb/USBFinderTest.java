/*
 * Checks that USBFinder reports a listed device once it is reachable, keeps only devices with a
 * product name it was given, and reports the same Device object as lost when its connection
 * closes.
 */
package com.velnevo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ftdichip.ftd2xx.Device;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class USBFinderTest {

	@Test
	public void findsThenLosesADevice() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		// Only the Base entry matches the product name added below, so one device is counted.
		System.setProperty("ftd2xx.devices", "Other@127.0.0.1:1,Base@127.0.0.1:" + server.getLocalPort());
		final Device[] seen = new Device[2];
		final CountDownLatch detected = new CountDownLatch(1), lost = new CountDownLatch(1);
		USBFinder finder = new USBFinder("test finder") {
			public void onDeviceDetected(Velnevo usb) {
				seen[0] = usb.getDevices()[0];
				try {
					// Opening connects to the server; a failure is ignored so the latch still
					// counts down, and accept then times out.
					seen[0].open();
				} catch (Exception ex) {
				}
				detected.countDown();
			}

			public void onDeviceLost(Device d) {
				seen[1] = d;
				lost.countDown();
			}

			public void onDeviceOpen(Device d) {
			}
		};
		finder.addProductName("Base");
		try {
			Socket peer = server.accept(); // listed: the peer is there
			assertTrue(detected.await(5, TimeUnit.SECONDS));
			assertEquals(1, finder.getNumberOfDevices());
			peer.close();
			assertTrue(lost.await(5, TimeUnit.SECONDS));
			// The lost callback must hand back the very Device that was detected.
			assertSame(seen[0], seen[1]);
			assertEquals(0, finder.getNumberOfDevices());
		} finally {
			System.clearProperty("ftd2xx.devices");
			server.close();
		}
	}
}
