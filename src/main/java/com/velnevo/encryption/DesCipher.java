package com.velnevo.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * DES encryption of whole files (DES/ECB/PKCS5Padding). The 8 key bytes are the key string's
 * bytes, cut to 8 or padded with zeros.
 */
public class DesCipher {

	static Logger theLogger = Logger.getLogger(DesCipher.class);
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private final SecretKeySpec key;

	public DesCipher(String key) {
		this.key = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.ISO_8859_1), 8), "DES");
	}

	/**
	 * Writes the encryption of everything read from in to out, then closes both. Failures are
	 * logged.
	 */
	public void encrypt(InputStream in, OutputStream out) {
		try {
			OutputStream cos = new CipherOutputStream(out, getCipher(Cipher.ENCRYPT_MODE));
			try {
				in.transferTo(cos);
			} finally {
				cos.close();
				in.close();
			}
		} catch (IOException | GeneralSecurityException ex) {
			theLogger.error("Cannot encrypt", ex);
		}
	}

	/**
	 * Returns a stream of the plain bytes of the encrypted stream in. Closing it closes in.
	 */
	public InputStream decrypt(InputStream in) throws IOException {
		try {
			return new CipherInputStream(in, getCipher(Cipher.DECRYPT_MODE));
		} catch (GeneralSecurityException ex) {
			throw new IOException("Cannot decrypt", ex);
		}
	}

	private Cipher getCipher(int mode) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(TRANSFORMATION);
		c.init(mode, key);
		return c;
	}
}
