package com.velnevo.nextgen;

import com.velnevo.config.Param;
import com.velnevo.events.BaseEvent;
import com.velnevo.events.StatusEvent;
import com.velnevo.events.StatusListener;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.network.ErrorUserPassword;
import com.velnevo.network.FTPxfer;
import com.velnevo.network.UDPClient;
import com.velnevo.opal.status.UpdateStatus;
import com.velnevo.thread.Util;
import com.velnevo.tree.Box;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Updates the base firmware of one box, all from the constructor (MultipleUpdater runs one per
 * box, each on its own thread): uploads the bundle's manifest files over FTP (old files removed
 * first, the manifest last), sends "update" to the box, shows its { updater ... } reports on the
 * status bar, and returns on done, cleanup or after TIMEOUT. A failed upload or a refused FTP login
 * is told to the user in a dialog titled with the box.
 */
public class Updater implements StatusListener {

    static Logger theLogger = Logger.getLogger(Updater.class);
    /** Longest wait for the box's updater to finish: 5 minutes */
    private static final long TIMEOUT = 300000;
    private static final String MANIFEST = "manifest";
    private final Box b;
    private volatile boolean finished = false;

    public Updater(Box b, FirmwareBundle fb) {
        this.b = b;
        try {
            upload(fb);
            }
        catch (IOException ex) {
            theLogger.error(b + ": cannot upload firmware " + fb.getName(), ex);
            fail("Update failed: " + ex.getMessage());
            return;
            }
        catch (ErrorUserPassword ex) {
            fail("Update failed: FTP login refused");
            return;
            }

        UDPClient udp = b.getUDP();
        udp.addStatusListener(this);
        message("Starting update " + fb.getName());
        b.getChat().sendCommandToLantronix("update");
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!finished && System.currentTimeMillis() < end) {
            Util.Sleep(500);
            }
        udp.removeStatusListener(this);
        if (!finished) {
            message("Update timed out");
            }
    }

    private void upload(FirmwareBundle fb) throws IOException {
        List<String> files = fb.readLines(MANIFEST);
        if (files.size() > Param.MaxNBFiles) {
            throw new IOException("Too many files in manifest");
            }
        for (String f : files) {
            if (f.length() > Param.MaxManifestLine) {
                throw new IOException("Manifest line too long: " + f);
                }
            }
        FTPxfer ftp = new FTPxfer(b.getIP(), b.getUsername(), b.getPassword());
        try {
            ftp.cleanupRemoteFiles();
            for (String f : files) {
                put(ftp, fb, f);
                }
            put(ftp, fb, MANIFEST);
            }
        finally {
            ftp.close();
            }
    }

    private void put(FTPxfer ftp, FirmwareBundle fb, String name) throws IOException {
        message("Uploading " + name);
        InputStream in = fb.getStream(name);
        try {
            ftp.putRename(name, in);
            }
        finally {
            in.close();
            }
    }

    /** Shows the box's progress on the status bar and in the log */
    private void message(String text) {
        theLogger.info(b + ": " + text);
        NextGenView.statusMessageLabel.setText(b + ": " + text);
    }

    /** Tells the user why the update failed, in a dialog titled with the box, unless popups are off */
    private void fail(String text) {
        message(text);
        if (!NextGenView.noPopup) {
            OkDialog failed = new OkDialog(NextGenApp.getApplication().getMainFrame(), true);
            failed.setTitle(b.toString());
            failed.setMessage(text);
            NextGenApp.getApplication().show(failed);
            }
    }

    @Override
    public void onStatusChanged(StatusEvent status) {
        BaseEvent be = status.getBaseEvent();
        if (be instanceof UpdateStatus) {
            UpdateStatus us = (UpdateStatus) be;
            us.setHandled();
            if (us.isDone()) {
                message("Update done");
                }
            else if (us.isCleanup()) {
                message("Update cleanup");
                }
            else {
                message(us.toString().trim());
                }
            finished = us.isDone() || us.isCleanup();
            }
    }
}
