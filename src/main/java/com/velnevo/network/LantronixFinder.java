/*
 * Probes a single address over UDP to learn whether a device answers and, if so, its type,
 * version, serial and MAC. ping sends a fixed four-byte request to port 30718 and waits about one
 * second for a reply. It parses fields at fixed offsets only when byte 3 of the reply is 0xF7;
 * otherwise every field is set to null. getMac and isAlive report the result of the last ping, so
 * ping must be called first.
 */
package com.velnevo.network;

import com.velnevo.thread.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.apache.commons.net.DatagramSocketClient;
import org.apache.log4j.Logger;

public class LantronixFinder extends DatagramSocketClient implements PreferenceChangeListener
{

    private Logger theLogger = Logger.getLogger(LantronixFinder.class);
    private Preferences myPreferences = Preferences.userNodeForPackage(LantronixFinder.class).node("lantronix");
    private InetAddress ip;
    private int port;
    private byte[] __receiveData;
    private byte[] __sendData;
    private DatagramPacket __receivePacket;
    private DatagramPacket __sendPacket;
    private String type;
    private String version;
    private String serial;
    private String mac;

    public LantronixFinder(InetAddress ip) throws UnknownHostException
    {
        this.ip = ip;
        this.port = DEFAULT_PORT;
        // MAXSIZE bytes, well beyond the highest offset read, which is 29.
        __receiveData = new byte[MAXSIZE];
        __sendData = new byte[]
                {
                    0x00, 0x00, 0x00, (byte) 0xF6,

                };
        __receivePacket = new DatagramPacket(__receiveData, MAXSIZE);
        __sendPacket = new DatagramPacket(__sendData, __sendData.length);
        __sendPacket.setAddress(this.ip);
        __sendPacket.setPort(port);
        myPreferences.addPreferenceChangeListener(this);
    }

    public void ping()
    {
        try
        {
            // Byte 3 is cleared first, so a reply kept from an earlier ping on this instance
            // cannot pass the check below.
            __receiveData[3] = 0;
            open();
            // receive waits at most 1000 ms. A timeout or any send or receive failure is
            // swallowed, and the byte 3 check then reports no device.
            setSoTimeout(1000);
            try
            {
                _socket_.send(__sendPacket);
                Util.Sleep(100);
                _socket_.receive(__receivePacket);
            }
            catch (IOException ex)
            {
            }
            close();
        }
        catch (SocketException ex)
        {
        }
        if (__receiveData[3] != (byte) 0xF7)
        {
            type = null;
            version = null;
            serial = null;
            mac = null;
        }
        else
        {
            // Bytes 8 and 9 are printed as hex and then as characters; for example, 0x41 and 0x42
            // give 41-42 (AB).
            type = String.format("%02x-%02x (%c%c)", 
                    __receiveData[8],
                    __receiveData[9],
                    __receiveData[8],
                    __receiveData[9]
                    );
            // Byte 7 comes before byte 6; for example, 6 and 1 give 6.1.
            version = String.format("%d.%d", 
                    __receiveData[7],
                    __receiveData[6]);
            serial = String.format("%02x-%02x-%02x-%02x", 
                    __receiveData[20],
                    __receiveData[21],
                    __receiveData[22],
                    __receiveData[23]
                    );
            // Six bytes as upper-case hex pairs, such as 0A:1B:2C:3D:4E:5F; a non-null value is
            // what marks the device as found.
            mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", 
                    __receiveData[24],
                    __receiveData[25],
                    __receiveData[26],
                    __receiveData[27],
                    __receiveData[28],
                    __receiveData[29]
                    );
            theLogger.debug(new StringBuilder()
                    .append("Found Lantronix: \n type/version: ").append(type).append("/").append(version).append("\n")
                    .append(" serial: ").append(serial).append("\n")
                    .append(" MAC: ").append(mac).toString()
                    );
        }
    }

    public String getMac()
    {
        return mac;
    }

    public boolean isAlive()
    {
        return mac != null;
    }

    public void preferenceChange(PreferenceChangeEvent evt)
    {
    }
    private static final int DEFAULT_PORT = 30718;
    private static final int MAXSIZE = 2048; // buffer length (this should be more than enough)
}
