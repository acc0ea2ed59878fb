/*
 * Writes a one-entry zip to a temporary folder, both plain and encrypted, and checks that
 * FirmwareBundle reads each copy only with the matching cipher setting. Also checks how Version
 * parses and orders dotted version strings.
 */
package com.velnevo.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velnevo.encryption.DesCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareBundleTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The same cipher encrypts the test bundle and is later given to FirmwareBundle to decrypt it.
	 */
	private final DesCipher cipher = new DesCipher("DES-KEY-PLACEHOLDER");

	@Test
	public void aBundleIsReadWithTheCipherItWasWrittenWith() throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip))
		{
			z.putNextEntry(new ZipEntry("manifest"));
			// Spaces around a name and a blank line test that readLines trims lines and skips
			// empty ones.
			z.write(" solo_a.bin \n\nsolo_b.bin\n".getBytes());
		}
		File plain = tmp.newFile("2.6.1.zip");
		Files.write(plain.toPath(), zip.toByteArray());
		// The encrypted copy takes the name getEncryptedName derives, so the bundle's name reads
		// "2.6.1-enc".
		File encrypted = new File(FirmwareBundle.getEncryptedName(plain.getPath()));
		cipher.encrypt(new ByteArrayInputStream(zip.toByteArray()), new FileOutputStream(encrypted));

		FirmwareBundle fb = new FirmwareBundle(encrypted.getPath());
		assertEquals("2.6.1-enc", fb.getName());
		// With no cipher set, the encrypted file can't be read as a zip.
		assertUnreadable(fb);
		fb.setCipher(cipher);
		assertEquals(Arrays.asList("solo_a.bin", "solo_b.bin"), fb.readLines("manifest"));
		fb = new FirmwareBundle(plain.getPath());
		assertEquals(Arrays.asList("solo_a.bin", "solo_b.bin"), fb.readLines("manifest"));
		// A cipher set on a plain bundle makes reading fail as well.
		fb.setCipher(cipher);
		assertUnreadable(fb);
	}

	/**
	 * Passes only when reading the manifest throws IOException.
	 */
	private static void assertUnreadable(FirmwareBundle fb)
	{
		try
		{
			fb.readLines("manifest");
			fail("read " + fb);
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void versionsCompareByNumber()
	{
		assertTrue(new Version("2.6.1").greaterThan(new Version(2, 6, 0)));
		// Parts compare as numbers, not text: 9 is below 10, and the first part outweighs the
		// later ones.
		assertTrue(new Version("2.9.9").lessThan(new Version("2.10.0")));
		assertTrue(new Version("1.99.99").lessThan(new Version("2.0.0")));
		// A missing third part counts as 0, so "2.6" equals 2.6.0 either way.
		assertFalse(new Version("2.6").lessThan(new Version(2, 6, 0)));
		assertFalse(new Version("2.6").greaterThan(new Version(2, 6, 0)));
	}

	@Test
	public void versionsReadTheLeadingNumbers()
	{
		// Parsing trims spaces, keeps at most three leading numbers, fills missing ones with 0 and
		// ignores trailing text such as "-enc" or a fourth part.
		assertEquals("2.6.0", new Version("2.6").toString());
		assertEquals("3.0.0", new Version("3.0.0-enc").toString());
		assertEquals("6.8.0", new Version(" 6.8.0.2 ").toString());
		// An empty part ends the parse, so the 6 after it is lost.
		assertEquals("2.0.0", new Version("2..6").toString());
		// Text not starting with a digit, or empty text, gives 0.0.0.
		assertEquals("0.0.0", new Version("v2.6.1").toString());
		assertEquals("0.0.0", new Version("").toString());
	}
}
