/*
 * Uploads a stream to a TFTP server in binary mode, naming the remote file after the last path
 * part of a given file name. Each put opens, uses and closes its own TFTPClient. It also closes
 * the caller's stream, so a stream can be sent only once. The log level is set at construction and
 * then follows later "level" preference changes.
 */
package com.velnevo.network;

import com.velnevo.nextgen.OptionDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.apache.commons.net.tftp.TFTPClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TFTPxfer implements PreferenceChangeListener 
{
	static Logger theLogger = Logger.getLogger(TFTPxfer.class);
	private String remoteHost;

	public TFTPxfer(String remoteHost) 
	{
		OptionDialog.PrefTFTPxfer.addPreferenceChangeListener(this);
		theLogger = Logger.getLogger(TFTPxfer.class);
		// Logger.getLogger returns one logger for the class, so this level applies to every
		// instance; log4j's toLevel maps an unknown value to DEBUG.
		theLogger.setLevel(Level.toLevel(OptionDialog.PrefFTPxfer.getValue("level", "All")));

		this.remoteHost = remoteHost;
	}

	public void put(String filename,InputStream stream) throws IOException
	{
		File input = null;
		String remoteName = null;
		
		TFTPClient tftp = new TFTPClient();
		tftp.setDefaultTimeout(10000);

		// Only the name is used and the local file is never read: "/tmp/cfg/a.bin" is sent as
		// "a.bin", with its data taken from stream.
		input = new File(filename);
		remoteName = input.getName();
		
		try 
		{
			// A SocketException from open is only logged, and the send below is still attempted.
			tftp.open();
			tftp.setSoTimeout(5000);
			tftp.setMaxTimeouts(TFTPClient.DEFAULT_MAX_TIMEOUTS);
		} 
		catch (SocketException ex) 
		{
			theLogger.error(null, ex);
		}

		try 
		{
			tftp.sendFile(remoteName, TFTPClient.BINARY_MODE, 
					stream, remoteHost);
		} 
		catch (UnknownHostException ex) 
		{
			theLogger.error(null, ex);
			throw ex;
		} 
		catch (IOException ex) 
		{
			theLogger.error(null, ex);
			throw ex;
		} 
		finally 
		{
			// Runs on success and on failure, so the stream passed in is closed whenever put
			// returns or throws.
			tftp.close();
			try 
			{
				stream.close();
			} 
			catch (IOException ex) 
			{
				theLogger.error(null, ex);
			}
		}
	}

	@Override
	public void preferenceChange(PreferenceChangeEvent evt) 
	{
		String key = evt.getKey();
		String value = evt.getNewValue();
		if (key.equals("level")) {
			Level l = Level.toLevel(value);
			theLogger.setLevel(l);
		}
		
	}
}
