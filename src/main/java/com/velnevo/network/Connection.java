package com.velnevo.network;

import org.apache.log4j.Logger;

public class Connection
{

    private Logger theLogger = Logger.getLogger(Connection.class.getName());
    private String m_ip;
    private String m_mac;

    /**
     * Create a new connection object
     */
    public Connection(String ip, String mac) throws DuplicateIPError
    {
        m_ip = ip;
        m_mac = mac;
    }

    /**
     * Returns the IP of the Connection
     *
     * @return The IP address of the connection e.g. "192.168.1.50"
     */
    public String getIP()
    {
        return m_ip;
    }

    /**
     * Tells whether the connection is alive
     *
     * @return true if a MAC address is known for the element
     */
    public boolean isAlive()
    {
        // The MAC comes from a Lantronix ping reply, so null means the device never answered.
        return m_mac != null;
    }

    public String getMAC()
    {
        return m_mac;
    }
}
