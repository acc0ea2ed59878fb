/*
 * Discovers boxes on the local networks, sets up their links and then lets the user pick which
 * ones to open. scanNetwork walks each interface that is up and not loopback. For every address on
 * it, scanNetwork starts 255 threads, and each thread probes one host with LantronixFinder and
 * adds any responder to the shared conn list. It then builds a Box per connection, with a Chat and
 * a UDPClient. updateDisplay must run after scanNetwork or connectTo: it shows the selection list,
 * frees the links of unchosen boxes, asks for each chosen box's telnet password and builds its
 * tab.
 */
package com.velnevo.network;

import bsh.EvalError;

import com.velnevo.chat.Chat;
import com.velnevo.chat.PassDialog;
import com.velnevo.cli.Interpretor;
import com.velnevo.config.Param;
import com.velnevo.network.equipment.EquipmentList;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.nextgen.OkDialog;
import com.velnevo.opal.BoxPanel;
import com.velnevo.opal.Config;
import com.velnevo.opal.ControlPanel;
import com.velnevo.opal.DiagnosticsUser;
import com.velnevo.thread.Util;
import com.velnevo.tree.Box;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.jdesktop.application.Application;

/**
 * Detects available Executive boxes on the local networks.
 *
 */
public class BoxFinder implements Runnable
{
    static Logger theLogger = Logger.getLogger(BoxFinder.class);
    /**
     * Static, so it is shared by every instance and by the finder threads; each add below is made
     * while holding this list's lock.
     */
    static private Vector<Connection> conn; //list of connection to the boxes
    /**
     * Replaced for each scanned address. Each thread is stored in its slot before it starts, so
     * run can find its own index by searching this array.
     */
    private Thread[] finder; //vector of threads that scan the network
    /**
     * Address of the interface address being scanned; each finder thread clones it and overwrites
     * byte 3 with its own index.
     */
    private byte[] ip; //IP to scan
    /**
     * In scanNetwork, entry i is built from getConnection(i); connectTo holds a single entry here.
     */
    private static Box[] allBoxes;

    /**
     * The list is created only once, so later instances see the connections found by earlier ones
     * until scanNetwork clears them.
     */
    public BoxFinder()
    {
        if(conn == null)
            conn = new Vector<Connection>();
    }
    
    /**
     * Runs the box selection without showing the selection window.
     * @param on 
     */
    public void setBatchMode(boolean on)
    {
        // In batch mode updateDisplay neither shows the list nor treats its return status as
        // Cancel.
        batchMode = on;
    }
    
    /**
     * Initializes the box selection with a specific box name
     * @param name a string representing the box
     */
    public void setSelected(String name)
    {
        // Handed to EquipmentList.setSelected by updateDisplay when not null.
        this.name = name;
    }
    
    /**
     * Connects to the box at the given address only
     */
    public boolean connectTo(InetAddress ad)
    {
        // allBoxes is replaced by a one-slot array before the probe, so the boxes from an earlier
        // scan are dropped even when this call returns false.
        allBoxes = new Box[1];
        try
        {
            LantronixFinder lf = new LantronixFinder(ad);
            // ping leaves the MAC null when the address does not answer, which is how a missing
            // box is detected.
            lf.ping();
            if(lf.getMac() == null)
            {
                return false;
            }
            Connection c = new Connection(ad.getHostAddress(), lf.getMac());
            synchronized (conn)
            {
                // Appended under the list's lock, the same way the finder threads add their
                // results.
                conn.add(c);
            }
            allBoxes[0] = new Box(c);
            try {
                // If the Chat cannot be opened, the method returns false and the box keeps no
                // chat.
                allBoxes[0].addChat(new Chat(allBoxes[0].getConnection()));
            } catch(SocketException ex) { return false; };
            //Setup the UDP client for the lantronix
            try
            {
                // The chat and the box both listen to the UDP client. The box is told over the
                // chat which port to report to, and only after that is the client started.
                UDPClient udp = new UDPClient(allBoxes[0].getConnection().getIP());
                allBoxes[0].setUDP(udp);
                udp.addStatusListener(allBoxes[0].getChat());
                udp.addStatusListener(allBoxes[0]);
                allBoxes[0].getChat().sendCommandToLantronix("udp "+udp.getPort()+" 1");
                allBoxes[0].getChat().connectUDPClient(udp);
                udp.start();
                return true;
            } catch (IOException ex) {
                // On failure the chat is closed and detached, so getSelectedBoxes will not count
                // this box.
                theLogger.error("UDP", ex);
                allBoxes[0].getChat().close();
                allBoxes[0].addChat(null);
                return false;
            }
        }
        catch (DuplicateIPError ex)
        {
                // Both exceptions are only logged; control falls through to return false.
                java.util.logging.Logger.getLogger(BoxFinder.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (UnknownHostException ex)
        {
                theLogger.error("Bad IP address");
        }
        return false;
    }
    
    /**
     * Scan the network 
     */
    public void scanNetwork()
    {
        try
        {
            // Find all devices
            // --------------------------------------
            conn.clear();
            // After the clear above, conn holds only this scan's responders. findBoxOnNetwork
            // joins all its threads before returning, so the list is complete once this loop ends.
            Enumeration<NetworkInterface> nets =
                    NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets))
            {
                findBoxOnNetwork(netint);
            }
            // Start to query all devices to get names and version number
            // ---------------------------------------
            allBoxes = new Box[getNumberOfConnections()];
            // With no box found and popups allowed, the user is told and the method returns
            // without the final pause. With popups off, the method carries on with an empty array.
            if((allBoxes.length == 0) && (!NextGenView.noPopup))
            {
                JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
                OkDialog ok = new OkDialog(mainFrame, true);
                ok.setTitle("Finder");
                ok.setMessage("No Executive HD System found");
                NextGenApp.getApplication().show(ok);
                return;
            }
            for (int i = 0; i < allBoxes.length; i++)
            {
                Connection con = getConnection(i);
                allBoxes[i] = new Box(con);
                try {
                // A box whose Chat cannot be opened keeps a null chat and no UDP client;
                // updateDisplay then skips it, and getSelectedBoxes leaves it out.
                allBoxes[i].addChat(new Chat(allBoxes[i].getConnection()));
                } catch(SocketException ex) { continue; };
                //Setup the UDP client for the lantronix
                try
                {
                    // The same UDP setup as connectTo, but here a failure is only logged and the
                    // box keeps its chat without a UDP client.
                    UDPClient udp = new UDPClient(allBoxes[i].getConnection().getIP());
                    allBoxes[i].setUDP(udp);
                    udp.addStatusListener(allBoxes[i].getChat());
                    udp.addStatusListener(allBoxes[i]);
                    allBoxes[i].getChat().sendCommandToLantronix("udp "+udp.getPort()+" 1");
                    allBoxes[i].getChat().connectUDPClient(udp);
                    udp.start();
                } catch (IOException ex) {
                    theLogger.error("UDP", ex);
                }
            }
        }
        catch (SocketException ex)
        {
            theLogger.error("findBox error", ex);
        }
        // Reached after a full scan or after a SocketException, but not after the no-box dialog.
        Util.Sleep(1000);
    }
    
    /**
     *  Display the results to the user
     * 
     */
    public void updateDisplay(int msec)
    {
        Application.getInstance(NextGenApp.class).getContext().getResourceMap(NextGenView.class);
        JFrame mainFrame = NextGenApp.getApplication().getMainFrame();            
        EquipmentList el = new EquipmentList(mainFrame, !batchMode);
        el.setConnectionList(allBoxes);
        // The list is shown only when at least one box was found, and never in batch mode.
        if((allBoxes != null) && (allBoxes.length > 0))
        {
            el.setVisible(!batchMode);
        }
        if(name != null)
        {
            el.setSelected(name);
        }
        try
        {
            // Makes the list reachable from the BeanShell interpreter under the name
            // EquipmentList.
            Interpretor.BeanShell.set("EquipmentList", el);
        }
        catch (EvalError ex)
        {
        }
        //a return status of 0 means the user has selected Cancel
        if(!batchMode && (el.getReturnStatus() == 0))
        {
            // On Cancel, every box that still has a chat has its UDP client stopped and its chat
            // closed and detached, so getSelectedBoxes returns none. The closing pause is also
            // skipped.
            for (int i = 0; i < allBoxes.length; i++)
            {
                Chat c = allBoxes[i].getChat();
                if(c != null)
                {
                    UDPClient udp = allBoxes[i].getUDP();
                    if (udp != null)
                        udp.stop();
                    c.close();
                    allBoxes[i].addChat(null);
                }
            }
            return;
        }
        
        // add each box to the connection vector & create a remote cli telnet session
        // ------------------------------
        for (int i = 0; i < allBoxes.length; i++)
        {
            Chat c = allBoxes[i].getChat();
            if(c != null)
            {
                // An unchecked box is released the same way as on Cancel, which leaves it out of
                // getSelectedBoxes.
                if (el.isSelected(i) == false)
                {
                    //freeing resources
                    UDPClient udp = allBoxes[i].getUDP();
                    if (udp != null)
                        udp.stop();
                    c.close();
                    allBoxes[i].addChat(null);
                }
                else
                {
                    // A chat that has lost its link is released, and that box gets no tab.
                    if (!c.isConnected())
                    {
                        theLogger.error("Box " + allBoxes[i].getName() + " has been disconnected");
                        //freeing resources
                        UDPClient udp = allBoxes[i].getUDP();
                        if (udp != null)
                            udp.stop();
                        c.close();
                        allBoxes[i].addChat(null);
                        continue;
                    }
                    // setTelnetPass returns 5 when the user cancelled or every attempt failed; the
                    // box is then released like an unchecked one.
                    int trys = setTelnetPass(allBoxes[i]);
                    if(trys == 5)
                    {
                        //freeing resources
                        UDPClient udp = allBoxes[i].getUDP();
                        if (udp != null)
                            udp.stop();
                        c.close();
                        allBoxes[i].addChat(null);
                        continue;
                    }
                    
                    try
                    {
                        // BoxNumber is static and pre-incremented, so the first box opened is
                        // Box_1 and the numbering continues across calls instead of restarting.
                        Interpretor.BeanShell.set("Box_" + ++BoxNumber, allBoxes[i]);
                    }
                    catch (EvalError ex)
                    {
                        theLogger.error(ex);
                    }
                    c.enable = true;
                    theLogger.debug("Selected Box Mac: " + allBoxes[i].getMAC());
                    // Build a control panel for the mixer
                    // --------------------------------
                    BoxPanel jtp = new BoxPanel(allBoxes[i], c);
                    ControlPanel cp = null;
                    // The Control tab is built only when Param.WITH_CONTROL_PANEL is set;
                    // otherwise cp stays null and is not registered as a UDP listener below.
                    if (Param.WITH_CONTROL_PANEL)
                    {
                        cp = new ControlPanel();
                        JScrollPane jsp = new JScrollPane(cp);
                        jtp.add("Control", jsp);
                    }
                    UDPClient udp = allBoxes[i].getUDP();
                    // add Diagnostic panel
                    DiagnosticsUser diaguser = new DiagnosticsUser(jtp, "Monitor", c, null);

                    // build the rest of the component
                    // ----------------------
                    allBoxes[i].add(new Config(jtp, "Config", c, udp, NextGenView.DefaultNbChannels));
                    allBoxes[i].add(diaguser);
                    // Add one more tab
                    // -----------------------
                    NextGenView.BoxTabs.add(allBoxes[i].toString(), jtp);
                    // getTabCount()-1 is the tab added just above, because add appends at the end;
                    // for example, with two tabs already open the new one is index 2.
                    NextGenView.BoxTabs.setToolTipTextAt(NextGenView.BoxTabs.getTabCount()-1, allBoxes[i].getConnection().getIP());
                    //Add custom box tab component
                    NextGenView.BoxTabs.setTabComponentAt(NextGenView.BoxTabs.getTabCount() - 1, jtp.getButtonTabComponent());
                    // Status listeners are attached only when the box got a UDP client during the
                    // scan.
                    if (udp != null)
                    {
                        udp.addStatusListener(jtp.getButtonTabComponent());
                        if (cp != null)
                        {
                            udp.addStatusListener(cp);
                        }
                        udp.addStatusListener(diaguser);
                        // In manufacturing mode the "startp 1" command is not sent, but the status
                        // listeners are still attached. They are attached first, so the monitor
                        // gets the box's first reports.
                        if (!NextGenView.manufacturing)
                        {
                            allBoxes[i].getChat().sendCommand("startp 1");
                        }
                    }
                }
            }
        }
        // This pause is skipped only by Cancel.
        Util.Sleep(msec);
    }
    
    /**
     * Method to get and set the telnet password.
     * @param box the box object
     * @return 1 on success, 5 if cancelled or all attempts failed
     */
    public static int setTelnetPass(Box box)
    {
        // trys counts attempts from 1. Success resets it to 1 and breaks, and each failure is
        // followed by ++trys. Attempts therefore run with 1, 2, 3 and 4, and the loop ends with 5
        // after the fourth failure.
        int trys = 1;
        // let's pop up if needed the retrieve (or default) telnet password
        //----------------------
        do
        {
            // With popups off, no dialog opens and the stored password is tried on each of the
            // four attempts.
            if(!NextGenView.noPopup)
            {
                // The dialog opens on every retry, but on the first attempt only when the remember
                // flag contains false; otherwise the stored password is tried first without
                // asking.
                if ((trys > 1) || (PassDialog.PrefTelnetPass.getValue("remember", "true").contains("false")))
                {
                    PassDialog pass = new PassDialog(new javax.swing.JFrame(), true, box.getMAC());
                    String name;
                    // A box with an empty name is shown to the user by its IP.
                    if (box.getName().contentEquals(""))
                    {
                        name = box.getIP();
                    }
                    else
                    {
                        name = box.getName();
                    }
                    pass.setBoxName(name);
                    pass.setVisible(true);
                }
                // A remember value of cancel ends the attempts. It is reset to false and saved so
                // the next call asks again, and 5 is returned.
                if (PassDialog.PrefTelnetPass.getValue("remember", "true").equals("cancel"))
                {
                    trys = 5;
                    PassDialog.PrefTelnetPass.setValue("remember", "false");
                    PassDialog.PrefTelnetPass.saveAll();
                    break;
                }
            }
            // The password is looked up under the box's MAC, so each box keeps its own; the
            // current attempt number is passed along.
            if (box.getChat().enableTelnet(PassDialog.PrefTelnetPass.getValue(box.getMAC(), "TELNET_PASSWORD_PLACEHOLDER"), trys))
            {
                trys = 1;
                break;
            }
        }
        while (++trys < 5);
        return trys;
    }
    
    public static int getNumberOfConnections()
    {
        // Returns 0 before any BoxFinder has created the list.
        if(conn == null)
            return 0;
        else
            return conn.size();
    }

    public static Connection getConnection(int idx)
    {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
        return conn.elementAt(idx);
    }

    public Connection[] getAllConections()
    {
        // Copies the shared list into a new array, in list order.
        Connection[] c = new Connection[conn.size()];
        for (int i = 0; i < c.length; i++)
        {
            c[i] = conn.elementAt(i);
        }
        return c;
    }

    private void findBoxOnNetwork(NetworkInterface netint) throws SocketException
    {
        if (netint.isLoopback())
        {
            return;
        }
        if (!netint.isUp())
        {
            return;
        }
        theLogger.info("Scanning " + netint.getDisplayName());
        Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
        // Addresses are scanned one after another. All 255 threads of one address are joined
        // before ip and finder are replaced for the next address.
        for (InetAddress inetAddress : Collections.list(inetAddresses))
        {
            theLogger.info("InetAddress " + inetAddress.getHostAddress());
            ip = inetAddress.getAddress();
            // One thread per host number from 0 to 254, each probing a single address in parallel;
            // as daemon threads they do not keep the JVM alive.
            finder = new Thread[255];
            for (int i = 0; i < finder.length; i++)
            {
                finder[i] = new Thread(this);
                finder[i].setDaemon(true);
                finder[i].start();
            }
            for (int i = 0; i < finder.length; i++)
            {
                try
                {
                    finder[i].join();
                }
                catch (InterruptedException ex)
                {
                    // An interrupted join is only logged, and the loop goes on to the next thread.
                    theLogger.error("finder Interrupted exception");
                }
            }
        }
    }

    // ---------------------------------------------------------
    // Thread to find all hardware
    // ---------------------------------------------------------
    public void run()
    {
        // Each thread works on its own copy of ip, so overwriting byte 3 does not disturb the
        // other threads.
        byte[] ip_ = ip.clone();
        // A thread finds its host number by locating itself in finder; for example, the thread in
        // slot 12 probes a.b.c.12 on the interface's address.
        for (int i = 0; i < finder.length; i++)
        {
            if (Thread.currentThread() == finder[i])
            {
                ip_[3] = (byte) i;
                try
                {
                    // we use the Lantronix ping to find all
                    InetAddress ad = InetAddress.getByAddress(ip_);
                    LantronixFinder lf = new LantronixFinder(ad);
                    lf.ping();
                    if (lf.getMac() != null)
                    {
                        try
                        {
                            Connection c = new Connection(ad.getHostAddress(), lf.getMac());
                            // the same box can answer more than once.
                            // Let's reject frames coming from an IP address already seen.
                            // ----------------------------------------
                            boolean already_seen = false;
                            // The duplicate check and the add share one synchronized block, so no
                            // other finder thread or connectTo can add the same IP in between. IPs
                            // are compared as strings, ignoring case.
                            synchronized (conn)
                            {
                                for (Connection oldConnection : conn)
                                {
                                    if (oldConnection.getIP().equalsIgnoreCase(c.getIP()))
                                    {
                                        already_seen = true; // skip it
                                        break;
                                    }
                                }
                                if (!already_seen)
                                {
                                    conn.add(c);
                                }
                            }
                        }
                        catch (DuplicateIPError ex)
                        {
                            theLogger.error("finder thread DuplicateIPError");
                        }
                    }
                }
                catch (UnknownHostException ex)
                {
                    theLogger.error("Bad IP address");
                }
            }
        }
    }

    public static Box[] getAllBoxes()
    {
        return allBoxes;
    }

    public static Box[] getSelectedBoxes()
    {
        Vector<Box> selBox = new Vector<Box>();
        // A box counts as selected while it still has a chat, since updateDisplay detaches the
        // chat of every box it does not open.
        for (Box b : allBoxes)
        {
            if (b.getChat() != null)
            {
                selBox.add(b);
            }
        }
        return selBox.toArray(new Box[selBox.size()]);
    }

    private boolean batchMode = false;
    private String name = null;
    /**
     * Shared counter behind the Box_N names; it is only ever incremented.
     */
    private static int BoxNumber = 0;
}
