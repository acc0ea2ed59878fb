/*
 * Wraps one Apache Commons Net FTPClient for uploads, downloads, listing and cleanup on a remote
 * host. The constructor connects and logs in at once, then switches to binary and passive mode. A
 * refused connection is only logged, while a rejected login closes the client and throws
 * ErrorUserPassword. put, putRename and get store their arguments in fields that doXfer reads, so
 * calls on one instance must not overlap. The instance also logs each FTP command and reply, and
 * follows the FTP preferences, whose level key sets the log level.
 */
package com.velnevo.network;

import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.OkDialog;
import com.velnevo.nextgen.OptionDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JFrame;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Transfers files to and from a remote host over FTP.
 */
public class FTPxfer implements ProtocolCommandListener, PreferenceChangeListener
{

    private String remoteHost;
    private String username;
    private String password;
    /**
     * Arguments of the transfer in progress, set by put, putRename or get and read by doXfer.
     */
    private InputStream inputStream;
    private String local;
    private String remote;
    private FTPClient ftp;
    private Logger theLogger;

    /**
     * Creates an FTP client, connects and logs in to the remote host
     */
    public FTPxfer(String remoteHost, String username, String password)
    {
        OptionDialog.PrefFTPxfer.addPreferenceChangeListener(this);
        theLogger = Logger.getLogger(FTPxfer.class);
        // The level preference, defaulting to All, sets this logger's level; preferenceChange
        // keeps it current later.
        theLogger.setLevel(Level.toLevel(OptionDialog.PrefFTPxfer.getValue("level", "All")));
        this.remoteHost = remoteHost;
        this.username = username;
        this.password = password;
        ftp = new FTPClient();
        ftp.addProtocolCommandListener(this);
        open();
    }

    private void open()
    {
        int reply;
        try
        {
            ftp.connect(remoteHost);
            theLogger.info("Connected to " + remoteHost);
            reply = ftp.getReplyCode();
            // A greeting that is not a positive completion disconnects and returns without logging
            // in; the constructor still completes normally.
            if (!FTPReply.isPositiveCompletion(reply))
            {
                ftp.disconnect();
                theLogger.error("FTP server refused connection.");
                return;
            }
        }
        catch (IOException ex)
        {
            if (ftp.isConnected())
            {
                try
                {
                    ftp.disconnect();
                }
                catch (IOException f)
                {
                    // do nothing
                }
            }
            theLogger.error("FTP server refused connection.");
            return;
        }
        try
        {
            // ErrorUserPassword is an Error, not an IOException, so it passes the catch below and
            // leaves the constructor.
            if (!ftp.login(username, password))
            {
                theLogger.error("Could not login on " + remoteHost);
                close();
                throw new ErrorUserPassword();
            }
            theLogger.info("Remote system is " + ftp.getSystemName());
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
        }
        catch (IOException ex)
        {
            theLogger.error("Could not login on " + remoteHost, ex);
        }
        // Reached after a successful login and also after a login IOException; later transfers
        // open their data connections in passive mode.
        ftp.enterLocalPassiveMode();
    }

    public void put(InputStream local, String remote) throws IOException
    {
        inputStream = local;
        this.remote = remote;
        doXfer(true);
    }

    public void putRename(String remote, InputStream local) throws IOException
    {
        inputStream = local;
        // The upload goes to "_name" and is then renamed, e.g. "a.bin" is stored as "_a.bin" and
        // then becomes "a.bin". A failed upload throws before the rename.
        this.remote = "_" + remote;
        doXfer(true);
        try
        {
            // A refused rename becomes an IOException carrying the server reply, which the catch
            // logs and rethrows.
            if (!ftp.rename("_" + remote, remote))
            {
                throw new IOException("Rename refused: " + ftp.getReplyString().trim());
            }
        }
        catch (IOException ex)
        {
            theLogger.error("Rename", ex);
            throw ex;
        }
    }

    public void get(String local, String remote) throws IOException
    {
        this.local = local;
        this.remote = remote;
        doXfer(false);
    }

    public org.apache.commons.net.ftp.FTPFile[] getRemoteFiles()
    {
        org.apache.commons.net.ftp.FTPFile[] files = null;
        try
        {
            // Lists the current remote working directory.
            FTPListParseEngine engine = ftp.initiateListParsing();
            files = engine.getFiles();
        }
        catch(SocketException sex)
        {
            // A SocketException while listing shows a firewall hint dialog; either failure leaves
            // files null.
            JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
            OkDialog FirewallMessage = new OkDialog(mainFrame, true);
            FirewallMessage.setHTMLMode();
            FirewallMessage.setTitle("Connection");
            FirewallMessage.setRTFMessage("An FTP connection to the base could not be established. Please verify your firewall configuration.");
            NextGenApp.getApplication().show(FirewallMessage);
        }
        catch (IOException ex)
        {
            theLogger.error("getRemoteFiles", ex);
        }
        return files;
    }

    public int getNbRemoteFiles()
    {
        org.apache.commons.net.ftp.FTPFile[] files = getRemoteFiles();
        // A failed listing counts as 0 files.
        return files == null ? 0 : files.length;
    }

    /**
     * This removes the file that are not needed to be updated.
     */
    public void cleanupRemoteFiles()
    {
        org.apache.commons.net.ftp.FTPFile[] files = getRemoteFiles();
        if (files == null)
        {
            return;
        }
        for (org.apache.commons.net.ftp.FTPFile f : files)
        {
            // Deletes files whose names start with solo or manifest, and the underscore forms that
            // putRename uploads go through; a failed delete is logged and the loop goes on.
            if (f.getName().startsWith("solo")
                    || f.getName().startsWith("_solo")
                    || f.getName().startsWith("_manifest")
                    || f.getName().startsWith("manifest")
                    )
            {
                theLogger.info("Deleting " + f.getName());
                try
                {
                    ftp.dele(f.getName());
                }
                catch (IOException ex)
                {
                    theLogger.error("Cannot delete remote file " + f.getName(), ex);
                }
            }
        }
    }

    /**
     * Works on the local, remote and inputStream fields set by the caller, so one instance serves
     * one transfer at a time. The input stream is not closed here. A failure is logged, then
     * thrown to the caller.
     */
    private void doXfer(boolean putFile) throws IOException
    {
        try
        {
            if (putFile)
            {
                if (!ftp.storeFile(remote, inputStream))
                {
                    throw new IOException("Upload of " + remote + " refused: " + ftp.getReplyString().trim());
                }
            }
            else
            {
                OutputStream output;
                // The local file is created before the download starts, and the finally block
                // closes it even when the server refuses.
                output = new FileOutputStream(local);
                try
                {
                    if (!ftp.retrieveFile(remote, output))
                    {
                        throw new IOException("Download of " + remote + " refused: " + ftp.getReplyString().trim());
                    }
                }
                finally
                {
                    output.close();
                }
            }
        }
        catch (FTPConnectionClosedException e)
        {
            // FTPConnectionClosedException is a subclass of IOException, so this catch must come
            // first to keep its own message.
            theLogger.error("Server closed connection.", e);
            throw e;
        }
        catch (IOException e)
        {
            theLogger.error(e);
            throw e;
        }
    }

    public void rename(String from, String to)
    {
        try
        {
            ftp.rename(from, to);
        }
        catch (IOException ex)
        {
            theLogger.error("Rename", ex);
        }
    }

    public void close()
    {
        try
        {
            ftp.logout();
            ftp.disconnect();
        }
        catch (IOException ex)
        {
            theLogger.error("FTP Logout", ex);
        }
    }

    @Override
    public void protocolCommandSent(ProtocolCommandEvent event)
    {
        String msg = event.getMessage();
        // Trims one trailing CRLF or LF; for example, USER x followed by CRLF is logged as USER x.
        if (msg.endsWith("\r\n"))
        {
            msg = msg.substring(0, msg.length() - 2);
        }
        if (msg.endsWith("\n"))
        {
            msg = msg.substring(0, msg.length() - 1);
        }
        // never log the password
        if ("PASS".equalsIgnoreCase(event.getCommand()))
        {
            msg = "PASS ****";
        }
        theLogger.debug(event.getCommand() + " " + event.getReplyCode() + " " + msg);
    }

    @Override
    public void protocolReplyReceived(ProtocolCommandEvent event)
    {
        String msg = event.getMessage();
        if (msg.endsWith("\r\n"))
        {
            msg = msg.substring(0, msg.length() - 2);
        }
        if (msg.endsWith("\n"))
        {
            msg = msg.substring(0, msg.length() - 1);
        }
        theLogger.debug(event.getCommand() + " " + event.getReplyCode() + " " + msg);
    }

    public void preferenceChange(PreferenceChangeEvent evt)
    {
        String key = evt.getKey();
        String value = evt.getNewValue();
        // Only the level key is handled; other preference changes are ignored.
        if (key.equals("level"))
        {
            Level l = Level.toLevel(value);
            theLogger.setLevel(l);
        }
    }
}
