/*
 * Holds settings shared as public static fields across the program: timeouts and polling periods
 * in milliseconds, console output limits, file and property key names, filter design parameters,
 * mute bit masks and user-facing messages. Most are compile-time constants, but four fields are
 * not final, so any code can change them at run time and every later reader sees the new value.
 */
package com.velnevo.config;

public class Param
{
    public static final boolean UserMode = true;
    public static final boolean DebugUserMode = false;
    /**
     * Console's two reader threads each sleep this many milliseconds between polls of their pipe.
     */
    public static final int sleepTimeConsole = 20;
    public static final int LantronixRebootTime = 10000;
    public static final int MaxTelnetTimeout = 5000; // 5 seconds
    public static final int MaxProbeTimeout = 1000; // 1 seconds
    public static long MaxLantronixResponse = 1500;
    public static long ChatTimeout = 300000;//5mn
    public static int LanStatusPeriod = 5000; //5 seconds
    public static final int MaxManifestLine = 80;
    public static final int MaxNBFiles = 6;
    /**
     * That is 102400 characters. Once the console text grows past it, Console drops the first half
     * (51200 characters) before appending more.
     */
    public static final int MaxOutputChat= 100*1024; // Max = 100 Ko
    public static final int TrimOutputChat= 1*1024; // Max = 1 Ko
    public static final String XMLConfig = "xmlconfig";
    public static final String Topaz_firmware = "topaz_fp.bin";
    public static final String MIC_script = "miccmd.txt";
    public static final int CODEC_CELT = 1;
    public static final int CODEC_G722 = 7;
    public static final String FTPusername = "admin";
    public static final String FTPpassword = "PASS";
    /**
     * Resolved once, when the class loads, from the JVM's temporary-directory property.
     */
    public static final String FirmwareDir = System.getProperty("java.io.tmpdir");
    public static final String FirwareExtension = ".zip";

    public static final String KEY_FIRMWAREDIR = "firmwaredir";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_VENDORID = "vendorid";
    public static final String KEY_MASK = "mask";
    public static final String KEY_MICPOP = "micpop";

    /**
     * Not final, so it can be switched at run time.
     */
    public static boolean WITH_CONTROL_PANEL = false;
    public static final int NB_CHANNELS = 8;
    public static final int NB_BANDS = 10;

    public static final int MIC2BASE = 0;
    public static final int BASE2MIC = 1;

    /**
     * MicEQ passes this to every IIRFilter as its sample rate. Filter frequencies must stay below
     * half of it (25600 Hz) for the tangent prewarp in the shelving designs to stay finite.
     */
    public static final int SAMPLING_FREQUENCY = 51200;
    /**
     * Filter coefficients are scaled by 2^27 = 134217728, so 1.0 becomes 134217728. A coefficient
     * of magnitude 16 or more no longer fits in an int after scaling.
     */
    public static final int QUANTIZATION_BIT = 27;
    
    /**
     * The three masks are distinct single bits, so they combine with OR; all three together give
     * 7.
     */
    public static final int MASK_TABLE_TOP_MASTER_MUTE = 1;
    public static final int MASK_EXTERNAL_MUTE = 2;
    public static final int MASK_STARTUP_MUTE = 4;
    public static final int DELAY_COMMAND = 150;

    /// <summary>
    /// Text
    /// </summary>
    public static final String Text = "Sonexa bundle for Opal";

    /// <summary>
    /// Monitor
    /// </summary>
    public static final String MONITOR = "Monitor";

    /// <summary>
    /// Monitor (Eng)
    /// </summary>
    public static final String MONITOR_ENG = "Monitor(Eng)";

    /// <summary>
    /// Configuration
    /// </summary>
    public static final String CONFIG = "Config";

    /// <summary>
    /// Update only base
    /// </summary>
    public static final int UPDATE_BASE = 1;
    /// <summary>
    /// Update only mics
    /// </summary>
    public static final int UPDATE_MICS = 2;
    /// <summary>
    /// Update base and microphones
    /// </summary>
    public static final int UPDATE_BOTH = UPDATE_BASE + UPDATE_MICS;

    /**
     * The text holds an HTML anchor, so it shows as a link only in a component that renders HTML.
     */
    public static final String UpgradeMessage = "This version of the HD Control Panel requires a firmware version of 2.6.x on your Sonexa system.  Please upgrade  to the latest firmware, which can be downloaded here (<a href=\"http://www.sonexa.example/downloads\">www.sonexa.example/downloads</a>)";
    public static final String FirewallErrorMessage = "An FTP connection to the base could not be established. Please verify your firewall configuration.";
}
