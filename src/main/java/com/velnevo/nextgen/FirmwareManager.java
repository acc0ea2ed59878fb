/*
 * Finds firmware bundles in a configured folder and starts an update of one box from a chosen
 * bundle file. The constructor registers for preference changes, reads the "firmwaredir"
 * preference and scans that folder. The folder path and the bundle list are shared state. A later
 * "firmwaredir" change replaces the path, empties the list and scans again. scan() passes this
 * object to File.listFiles as the filter, so only names ending in ".zip" are loaded. Each one
 * becomes a FirmwareBundle.
 */
package com.velnevo.nextgen;

import com.velnevo.config.Param;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.tree.Box;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Vector;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Scans for (and manages) firmware bundles
 */
public class FirmwareManager implements FilenameFilter, PreferenceChangeListener {

static private Logger theLogger = Logger.getLogger(FirmwareManager.class.getName());                           // Logger
private Vector<FirmwareBundle> fw;                              // List of firmware bundles found
private String FirmwareFolder;                                  // Firmware folder location
/**
 * Holds the updater started by the most recent updateFWForBsh call.
 */
private MultipleUpdater mu;


public FirmwareManager() {
    // Registration happens before the folder is read, so later folder or log-level changes are
    // picked up.
    OptionDialog.PrefFirmwareManager.addPreferenceChangeListener(this);

    FirmwareFolder = OptionDialog.PrefFirmwareManager.getValue("firmwaredir",Param.FirmwareDir);
    File f = new File(FirmwareFolder);
    fw = new Vector<>();

    // If the folder is missing, no scan runs, the list stays empty and the stored folder path is
    // cleared.
    if (f.exists()) {
        theLogger.debug("Firmware folder is "+FirmwareFolder);
        scan();
        }
    else FirmwareFolder="";
}

public String getFirmwareFolder() {return FirmwareFolder;}

/**
 * Returns false if the bundle file cannot be read. Otherwise it returns true after startUpdate,
 * which joins its worker thread, so this call blocks until the update for the box has run.
 */
public boolean updateFWForBsh(Box b, String fwpath) {

    Box bs[] = new Box[1];
    bs[0] = b;
    boolean retval = false;
    FirmwareBundle fb = null;
    try {
        fb = new FirmwareBundle(fwpath);
        fb.setCipher(NextGenView.theCipher);
        }
    catch (IOException ex) {
        fb = null;
        }

    if (fb != null) {
        mu = new MultipleUpdater(bs, fb);
        if (mu != null) {
            mu.startUpdate();
            retval = true;
            }
        }
    return retval;
    }

public Vector getList() {return fw;}
public int getNumber() {return fw.size();}
/**
 * Returns the last bundle in the list, whether it came from the scan or from add(). An empty list
 * makes this getAt(-1), which throws.
 */
public FirmwareBundle getLatest() {return getAt(getNumber()-1);}
public FirmwareBundle getAt(int i) {return fw.get(i);}
public void add(FirmwareBundle fb) {fw.add(fb);}
public int indexOf(FirmwareBundle fb) {return fw.indexOf(fb);}

private void scan() {
    File dir = new File(FirmwareFolder);
    // listFiles returns null when the path is not a readable directory, so that case is skipped.
    File[] f = dir.listFiles(this);
    if (f!=null) {
        for (int i=0;i<f.length;i++) {
            try {
                fw.add(new FirmwareBundle(f[i].getAbsolutePath()));
                theLogger.info("Found firmware: "+f[i].getAbsolutePath());
                }
            catch (IOException ex) {
                theLogger.error("Bad firmware: "+f[i].getAbsolutePath(),ex);
                }
            }
        }
    }

/**
 * Implement a FilenameFilter to accept only *.zip files
 * @param dir the directory in which the file was found.
 * @param name the name of the file.
 * @return true if and only if the name should be included in the file list; false otherwise.
 */
@Override
public boolean accept(File dir, String name) {

    // The match is case-sensitive, so "fw.zip" is accepted and "FW.ZIP" is not.
    return (name.endsWith(".zip"));
    }

@Override
public void preferenceChange(PreferenceChangeEvent evt) {
    String key = evt.getKey();
    String value = evt.getNewValue();

    if (key.equals("level")) {
        // Level.toLevel maps any unrecognised string to DEBUG.
        Level l = Level.toLevel(value);
        theLogger.setLevel(l);
        }
    if (key.equals("firmwaredir")) {
        FirmwareFolder = value;
        // Clearing first also drops any bundles added through add(). If the new folder does not
        // exist, the list stays empty.
        fw.clear();
        File f = new File(FirmwareFolder);
        if (f.exists()) {
            theLogger.debug("Firmware folder is "+FirmwareFolder);
            scan();
            }
        }
    }

}
