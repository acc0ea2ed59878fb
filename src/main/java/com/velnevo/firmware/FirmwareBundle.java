package com.velnevo.firmware;

import com.velnevo.Sitel;
import com.velnevo.encryption.DesCipher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * A firmware bundle: a zip file named "version.zip", DES-encrypted as a whole on disk. Its
 * entries: "manifest" (the base files to upload, one name a line), those files, "topaz_fp.bin",
 * the mic images (see getMicFirmware) and the optional mic script "miccmd.txt".
 */
public class FirmwareBundle {

	static Logger theLogger = Logger.getLogger(FirmwareBundle.class);
	private final File file;
	private DesCipher cipher;
	private List<String> script = new ArrayList<String>();

	/**
	 * Throws an IOException when the file cannot be opened.
	 */
	public FirmwareBundle(String path) throws IOException {
		file = new File(path);
		new FileInputStream(file).close();
	}

	/** Without a cipher the file is read as a plain zip. */
	public void setCipher(DesCipher cipher) {
		this.cipher = cipher;
	}

	/** The file name less ".zip": the bundle's version. */
	public String getName() {
		return withoutZip(file.getName());
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Returns the bytes of one entry; the caller closes the stream. Throws FileNotFoundException
	 * when the bundle has no such entry.
	 */
	public InputStream getStream(String entry) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		if (cipher != null) {
			in = cipher.decrypt(in);
		}
		ZipInputStream zip = new ZipInputStream(in);
		try {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (e.getName().equals(entry)) {
					return zip;
				}
			}
		} catch (IOException ex) {
			zip.close();
			throw ex;
		}
		zip.close();
		throw new FileNotFoundException(entry + " not in bundle " + file);
	}

	/** The non-blank lines of an entry, trimmed. */
	public List<String> readLines(String entry) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader r = new BufferedReader(new InputStreamReader(getStream(entry)));
		try {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				if (line.trim().length() > 0) {
					lines.add(line.trim());
				}
			}
		} finally {
			r.close();
		}
		return lines;
	}

	/** Reads the mic script (the commands sent to a mic after its update); none when absent. */
	public void readScript(String entry) {
		try {
			script = readLines(entry);
		} catch (IOException ex) {
			theLogger.info("No script: " + ex.getMessage());
			script = new ArrayList<String>();
		}
	}

	public boolean hasScript() {
		return !script.isEmpty();
	}

	public List<String> getScript() {
		return script;
	}

	/**
	 * The entry of the mic image for a processor: "mic_14441.bin" or "mic_14480.bin"; null for an
	 * unknown processor, which has none (getStream then throws FileNotFoundException).
	 */
	public static String getMicFirmware(Sitel.Processor p) {
		switch (p) {
			case Sitel_14441:
				return "mic_14441.bin";
			case Sitel_14480:
				return "mic_14480.bin";
			default:
				return null;
		}
	}

	/** Where the encrypted copy of a plain bundle goes: beside it, "2.6.1.zip" gives "2.6.1-enc.zip". */
	public static String getEncryptedName(String path) {
		return withoutZip(path) + "-enc.zip";
	}

	private static String withoutZip(String name) {
		return name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
	}
}
