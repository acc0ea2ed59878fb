package com.velnevo.chat;

import com.velnevo.events.BaseEvent;
import com.velnevo.events.ConfigEvent;
import com.velnevo.events.StatusEvent;
import com.velnevo.events.StatusListener;
import com.velnevo.events.VersionStatus;
import com.velnevo.network.Connection;
import com.velnevo.network.UDPClient;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.thread.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetNotificationHandler;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Telnet session panel for a Lantronix terminal. Three threads run the same run() method and
 * branch on which thread is current.
 */
public class Chat extends JPanel implements Runnable, ChatInputSender, TelnetNotificationHandler, StatusListener {
    
    private static Logger theLogger = Logger.getLogger(Chat.class.getName());

    private UDPClient udp;
    
    private static final String DATE_FORMAT_LINE = "yyyyMMddHHmmss";
    /**
     * Fourteen digits, matching the yyyyMMddHHmmss layout of DATE_FORMAT_LINE.
     */
    private static final String DATE_FOREVER = "99999999999999";
    private static final String DATE_NEVER = "00000000000000";
    /**
     * Its length fixes the only key length that enablePremium accepts.
     */
    private static final String xor_key = "XOR_KEY_PLACEHOLDER_000000";

    private JTextField Input;
    private JTextArea Output;
    private JScrollPane jScrollPane1;

    /** Creates new form Chat */
    public Chat(Connection c) throws SocketException {
        // This must run first: Input is passed to ChatInputProcessor, and Output serves as the
        // lock for every command send.
        initComponents();

        // Ref to input panel
        cip = new ChatInputProcessor(Input);

        // Listen to input panel
        cip.addSender(this);

        con = c;
        telnet = new TelnetClient();
        enable = false;
        conLost = false;
        ipConfig = "DHCP";

        // terminal type option
        TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler("VT100", false, false, true, false);
        EchoOptionHandler echoopt = new EchoOptionHandler(true, false, true, false);
        SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);

        // time stamp
        TimeStampFormatter = new SimpleDateFormat("EEE, d MMMM yyyy hh:mm:ss");

        try {
            telnet.addOptionHandler(ttopt);
            telnet.addOptionHandler(echoopt);
            telnet.addOptionHandler(gaopt);
        } catch (InvalidTelnetOptionException e) {
            theLogger.error("Error registering option handlers: " + e.getMessage());
        }

        telnet.registerNotifHandler(this);

        try {

            open();

        } catch (SocketException ex) {
            theLogger.info("Socket Cannot establish telnet connection to " + con.getIP());
            theLogger.info(" " + ex.getMessage());
            conLost = true;
            // A SocketException reaches the caller. Any other IOException returns with conLost
            // set, and no threads are started.
            throw ex;
        } catch (java.io.IOException ex) {
            theLogger.error("IO Cannot establish telnet connection to " + con.getIP());
            theLogger.error(" " + ex.getMessage());
            conLost = true;
            return;
        }

        // create threads
        startThreads();

    }

    /** Internal application error */
    public class ChatInternalError extends Throwable {

        public ChatInternalError(String message) {
            super(message);
        }
    }

    /**
     * Switch to new baseband
     *
     * This can be slow. So this method should *not* be called when the chat window is active
     *
     * @param bb new baseband number
     * @throws ChatInternalError failed after retry
     */
    public void switchBB(int bb) throws ChatInternalError {

        int swdelay = 1000;
        int nb = 0;

        // There are three attempts, waiting 1000, 1500 and 2250 ms, each followed by the 500 ms in
        // getResult.
        while (nb++ < 3) {

            // Clear current output
            clearOutput();

            // Send command
            sendCommand("select " + bb);

            // Wait for result
            Util.Sleep(swdelay);

            // Match?
            String result = getResult();

            if (result.contains("Selected baseband")) {
                return;
            }

            // Try again with increased delay
            swdelay *= 1.5f;
        }

        throw new ChatInternalError(String.format("Cannot switch to baseband %d", bb));
    }

    /** Connect UDP client */
    public void connectUDPClient(UDPClient udp) {
        this.udp = udp;
    }

    /** disconnect */
    public void disconnect() {
        // This only sets the flag. The threads see it on their next poll and exit; the socket is
        // left open.
        doDisconnect = true;
    }

    /** reconnect */
    public boolean reconnect() {
        doDisconnect = false;
        // get the telnet client in a clean state before opening
        try {
            // A failure here is ignored, because the goal is only a clean client before connecting
            // again.
            telnet.disconnect();
        } catch (java.io.IOException ex) {
        }
        try {
            open();
        } catch (SocketException ex) {
            theLogger.error("Cannot re-establish telnet connection to " + con.getIP());
            theLogger.error(" " + ex.getMessage());
            doDisconnect = true;
            conLost = true;
            return false;
        } catch (java.io.IOException ex) {
            theLogger.error("Cannot re-establish telnet connection to " + con.getIP());
            theLogger.error(" " + ex.getMessage());
            doDisconnect = true;
            conLost = true;
            return false;
        }
        conLost = false;
        startThreads();
        return true;
    }

    private void open() throws SocketException, java.io.IOException {
        this.doDisconnect = false;
        telnet.connect(con.getIP());
        // A timeout of 0 means reads block with no limit; the reader thread avoids blocking by
        // checking ready() first.
        telnet.setSoTimeout(0); // blocking

        // set last lantronix message time
        lastLantronixMessage = System.currentTimeMillis();
    }

    /**
     * All three threads use this object as their Runnable. They are daemons, so they never keep
     * the JVM alive.
     */
    private void startThreads() {
        // Read keep alive messages
        keepAlive = new Thread(this);
        keepAlive.setName("Chat: keep alive");
        keepAlive.setDaemon(true);
        keepAlive.start();

        // Read incoming telnet
        reader = new Thread(this);
        reader.setName("Chat: reader");
        reader.setDaemon(true);
        reader.start();

        // Get status from Lantronix
        status = new Thread(this);
        status.setName("Chat: status");
        status.setDaemon(true);
        status.start();
    }

    /** Login anonymous / enable and check password. Required for lantronix terminal */
    public boolean enableTelnet(String password, int trys) {

        clearOutput();

        sendCommandToLantronix("enable\n\n");

        Util.Sleep(100);

        if (!password.equals("")) {
            sendCommandToLantronix(password + '\n');
        }

        Util.Sleep(1000);

        if (m_result.contains("(enable)#")) {
            return true;
        }

        if (trys != 1) {
            theLogger.error("Telnet Password Rejected for " + con.getIP());
        }

        if (trys == 4) {
            sendCommandToLantronix("exit");
        }

        return false;
    }

    public void enablePremium(String mac) {
        // premium key: forever date + mac addr
        String key = DATE_FOREVER + mac;
        String out = "";
        // If the lengths differ, nothing is sent. Each XOR result is written as uppercase hex with
        // no padding, and a NUL follows the last one.
        if (key.length() == xor_key.length()) {
            // xor
            for (int i = 0; i < key.length(); i++) {
                char a = key.charAt(i);
                char b = xor_key.charAt(i);
                out += String.format("%X", a ^ b);
            }
            out += "\0";
            sendCommandToLantronix("enablepremium " + out);
        }
    }

    /** Close the connection */
    public void close() {

        try {
            // The steps run in this order: return the port to telnet mode, disable, turn off UDP
            // (when a UDP client was set through connectUDPClient), then stop the threads and the
            // socket.
            if (!conLost) {
                // Put the lantronix port back in telnet mode
                Util.Sleep(50);
                sendCommand("startp 0");

                // Disable telnet
                Util.Sleep(50);
                sendCommandToLantronix("disable");
                enable = false;

                // Disable UDP
                Util.Sleep(50);
                if (udp != null) {
                    sendCommandToLantronix("udp " + udp.getPort() + " 0");
                }

                // Disconnect UDP & TCP clients
                Util.Sleep(50);
                disconnect();
                telnet.disconnect();
            }
        } catch (java.io.IOException ex) {
            theLogger.error("Chat didn't close properly");
        }
    }

    /** Send user command */
    public void sendCommand(String text) {
        // This reads a static view checkbox, so the wrapping applies to every Chat instance.
        if (NextGenView.jCheckBoxAVRCommands.isSelected()) {
            text = "AVR \"" + text + "\"";
        }

        sendCommandToLantronix(text);
    }

    /** Send command to lantronix. Lantronix */
    public void sendCommandToLantronix(String text) {
        OutputStream os = telnet.getOutputStream();
        text += "\r";

        // Command starts are paced at least DelayBetweenCommands apart (150 ms by default),
        // measured from the previous send.
        Util.waitUntil(nextLantronixCommand);

        // Output is the common lock with executeCommand and the keep-alive AYT, so their writes
        // never interleave.
        synchronized (Output) {
            lastLantronixMessage = System.currentTimeMillis();
            nextLantronixCommand = lastLantronixMessage + DelayBetweenCommands;

            try {
                // A failed reconnect leaves the client without a connection to write to
                if (!telnet.isConnected()) {
                    throw new SocketException("Not connected");
                }
                os.write(text.getBytes());
                os.flush();
                Util.Sleep(delay);
            } catch (java.io.IOException ex) {
                theLogger.info("Connection has been dropped. Trying to reconnect.");
                // After a write failure the command is resent once, but only if reconnect
                // succeeds; otherwise it is dropped.
                if (reconnect()) {
                    try {
                        os.write(text.getBytes());
                        os.flush();
                    } catch (java.io.IOException ex1) {
                        theLogger.error("No connection!");
                    }
                }
            }
        }

    }

    /** Set nickname */
    public void setNickName(String name) {

        // Names are cut to 16 characters before sending.
        if (name.length() > 16) {
            name = name.substring(0, 16);
        }

        sendCommandToLantronix("setname \"" + name + "\"");
    }

    /** Send command to lantronix terminal. Provide response */
    public String executeCommand(String command) {
        String result = "";

        OutputStream os = telnet.getOutputStream();
        String s = command + "\r\n";

        Util.waitUntil(nextLantronixCommand);

        synchronized (Output) {
            lastLantronixMessage = System.currentTimeMillis();
            nextLantronixCommand = lastLantronixMessage + DelayBetweenCommands;
            clearOutput();

            try {
                // A failed reconnect leaves the client without a connection to write to
                if (!telnet.isConnected()) {
                    throw new SocketException("Not connected");
                }
                os.write(s.getBytes());
                os.flush();
            } catch (java.io.IOException ied) {
                theLogger.error("sendCommand ", ied);
            }

            // The reader thread reads the reply into m_result; wait up to 500 ms for it
            long starttime = System.currentTimeMillis();
            do {
                result = m_result;
                // looks for the finishing sequence (ie: CRLF)
                if (result.endsWith("\r\n")) {
                    break;
                }
                Util.Sleep(1);
            } while (System.currentTimeMillis() - starttime < 500);
        }
        return result;
    }
    private TelnetClient telnet;
    private Connection con;
    private volatile Thread reader;
    private volatile Thread keepAlive;
    private volatile Thread status;
    private long lastLantronixMessage;
    private long nextLantronixCommand = System.currentTimeMillis();
    private boolean doDisconnect;
    private boolean conLost;

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        Output = new JTextArea();
        Input = new JTextField();

        setName("Form"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        Output.setColumns(20);
        Output.setEditable(false);
        Output.setRows(5);
        Output.setName("Output"); // NOI18N
        jScrollPane1.setViewportView(Output);

        // The initial input text comes from the application resource map for this class.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(NextGenApp.class).getContext().getResourceMap(Chat.class);
        Input.setText(resourceMap.getString("Input.text")); // NOI18N
        Input.setName("Input"); // NOI18N
        Input.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                InputActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(Input, GroupLayout.DEFAULT_SIZE, 418, 32767).addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 418, 32767));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 275, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(Input, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
    }

    private void InputActionPerformed(ActionEvent evt) {

        cip.processInput();

    }

    /** Handle events/input on open telnet connection */
    public void run() {

        boolean ayt = false;

        // After 60 s without a command, this sends an AYT with a 500 ms timeout while holding the
        // Output lock. On a failure or a closed socket it sets doDisconnect, which stops all three
        // threads. Each thread also ends once reconnect has started its successor.
        if (Thread.currentThread() == keepAlive) {
            // When the telnet connection has been idle for a minute. Send AYT to keep UDP alive

            while (!doDisconnect && Thread.currentThread() == keepAlive) {

                if (lastLantronixMessage + 60000 > System.currentTimeMillis()) {
                    Util.Sleep(1000);
                } else {
                    synchronized (Output) {
                        if (telnet.isConnected()) {
                            ayt = false;
                            try {
                                Util.Sleep(1000);
                                // ayt stays false if any of the caught exceptions is thrown, so
                                // the finally block treats that as a failure.
                                ayt = telnet.sendAYT(500);
                                lastLantronixMessage = System.currentTimeMillis();
                            } catch (java.io.IOException ayte) {
                            } catch (java.lang.IllegalArgumentException ayte) {
                            } catch (InterruptedException ayte) {
                            } finally {
                                if (ayt == false) {
                                    // timeout or local echo
                                    theLogger.error("AYT Fail");
                                    doDisconnect = true;
                                }
                            }
                        } else {
                            doDisconnect = true;
                        }
                    }
                }
            }
        }

        if (Thread.currentThread() == reader) {
            // Open stream reader

            InputStream instr = telnet.getInputStream();
            InputStreamReader isr = new InputStreamReader(instr);
            BufferedReader br = new BufferedReader(isr);

            String line;

            while (true) {
                
                // The 10 ms poll and the ready() check let doDisconnect be noticed even when no
                // input arrives.
                Util.Sleep(10);

                if (doDisconnect || Thread.currentThread() != reader) {
                    break;
                }

                try {
                    if (!br.ready()) {
                        continue;
                    }
                } catch (java.io.IOException ex) {
                    theLogger.error("ready ", ex);
                }

                // Ready to read
                line = "";
                try {
                    line = br.readLine();

                    // There may be multiple command responses
                    // Lets wrap them

                    while (line.length() > 0) {

                        // Each {...} block goes to the UDP client in turn; whatever remains is
                        // shown. For example, "x{a}{b}tail" posts "{a}" and "{b}", then displays
                        // "tail".
                        int start = line.indexOf('{');
                        // Drop any text before the first '{'
                        if (start > 0) {
                            line = line.substring(start);
                            start = 0;
                        }

                        int end = line.indexOf('}');

                        if (start != -1 && end != -1) {

                            String message = line.substring(start, end + 1);

                            // Post event to application (stage zero)
                            udp.processMessage(message);

                            // Step to next message
                            line = line.substring(end + 1);

                        } else {
                            // Display remaining
                            m_result += line + "\r\n";

                            // Echoes of telpass, getstatus or "Here, here" are kept in m_result
                            // but never shown in Output.
                            if (line.contains("telpass") || line.contains("getstatus") || line.contains("Here, here")) {
                                break;
                            }

                            long m = System.currentTimeMillis();
                            // A timestamp header is added at most once per second of displayed
                            // output.
                            if (m > last_time + 1000) {
                                // Display time stamp
                                Date d = new Date(m);
                                last_time = m;

                                Output.append("=== ");
                                Output.append(TimeStampFormatter.format(d));
                                Output.append(" ===\n");
                            }

                            Output.append(line);
                            Output.append("\n");

                            // Above 100 KiB the first 1024 characters are dropped; the caret then
                            // moves to the end to keep the view scrolled down.
                            if (Output.getText().length() > 100 * 1024) {
                                Output.setText(Output.getText().substring(1024));
                            }
                            Output.setCaretPosition(Output.getText().length());

                            break;
                        }
                    }
                } catch (Throwable ex) {
                    if (line.equals("")) {
                        continue;
                    }
                    String s = String.format("readLine: [%s]", line);
                    theLogger.error(s, ex);
                    continue;
                }
            }
        }

        if (Thread.currentThread() == status) {
            // Get the status information from lantronix everytime theres not *direct* keyboard interaction
            while (!doDisconnect && Thread.currentThread() == status) {
                // getstatus is sent only while connected, enabled and idle for more than 1 s. Each
                // send updates lastLantronixMessage, so polling runs about once per second.
                if (!telnet.isConnected() || !enable || System.currentTimeMillis() - lastLantronixMessage <= 1000) {
                    Util.Sleep(1000);
                } else {
                    sendCommandToLantronix("getstatus");
                }
            }
        }
    }

    /** clear the collected command result */
    public void clearOutput() {

        m_result = new String();

    }

    /** wait for response from previous command */
    public String getResult() {

        // The 500 ms sleep lets the reader thread collect the reply; the result is then cleared so
        // the next command starts empty.
        Util.Sleep(500);
        String r = m_result;
        m_result = new String();
        return r;
    }

    /** Read output for a specified period */
    private void readFor(long t) {
        InputStream is;
        is = telnet.getInputStream();
        byte[] buffer = new byte[256];
        int ret_read = -1;
        long starttime = System.currentTimeMillis();
        do {
            Util.Sleep(1);
            try {
                if (is.available() > 0) {
                    ret_read = is.read(buffer);
                    Output.append(new String(buffer, 0, ret_read));
                }
            } catch (java.io.IOException ieae) {
            }
        } while (!(starttime + t <= System.currentTimeMillis()));
    }

    /** Received negotiation */
    public void receivedNegotiation(int negotiation_code, int option_code) {

        String command = null;
        if (negotiation_code == TelnetNotificationHandler.RECEIVED_DO) {
            command = "DO";
        } else if (negotiation_code == TelnetNotificationHandler.RECEIVED_DONT) {
            command = "DONT";
        } else if (negotiation_code == TelnetNotificationHandler.RECEIVED_WILL) {
            command = "WILL";
        } else if (negotiation_code == TelnetNotificationHandler.RECEIVED_WONT) {
            command = "WONT";
        }
        // An unrecognised negotiation code is logged as "null".
        theLogger.debug("Received " + command + " for option code " + option_code);
    }

    /** Debug level */
    public static void setDebugLevel(String level) {
        newlevel = level;
    }

    public static String getDebugLevel() {
        return myPreferences.get("level", "All");
    }

    /**
     * Only status 1 persists the pending level and applies it to this class's logger.
     */
    public static void commit(int returnStatus) {
        if (returnStatus == 1) { // OK
            com.velnevo.Util.commit(myPreferences, "level", newlevel);
            theLogger.setLevel(Level.toLevel(newlevel));
        }
    }
    /**
     * This must stay above newlevel, because static fields initialise in text order and
     * getDebugLevel reads this node.
     */
    private static Preferences myPreferences = Preferences.userNodeForPackage(com.velnevo.chat.Chat.class).node("chat");
    private static String newlevel = getDebugLevel();

    public void onStatusChanged(StatusEvent status) {

        BaseEvent be = status.getBaseEvent();
        // Type 6 carries the IP configuration; it is stored and marked handled.
        if ((be != null) && (be instanceof ConfigEvent)) {
            ConfigEvent ce = (ConfigEvent) be;
            switch (ce.getType()) {
                case 6: // IP configuration
                    ipConfig = ce.toString();
                    be.setHandled();
                    break;
                default:
                    break;
            }
        }

        // Store ver info
        if (be instanceof VersionStatus) {
            VersionStatus vs = (VersionStatus) be;
            // Only the version reported by the LTX system is kept.
            if (vs.getSystem().contentEquals("LTX")) {
                LTX_ver = vs.getVersion();
            }
        }
    }

    /** MAC address */
    public String getMAC() {
        return con.getMAC();
    }

    /** Connection state */
    public boolean isConnected() {
        // This reflects only the disconnect flag, not the socket state.
        return !doDisconnect;
    }

    /** IP Configuration. DHCP,LLA,FIXED or N/A */
    public String getIPConfig() {
        return ipConfig;
    }

    /** Delay after each lantronix command. In msec */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelayBetweenCommands(int delay) {
        DelayBetweenCommands = delay;
    }

    public int getDelayBetweenCommands() {
        return DelayBetweenCommands;
    }
    private volatile String m_result = new String();
    /** Telnet Enable state */
    public boolean enable;
    /** Chat input processor */
    private ChatInputProcessor cip;
    private String ipConfig;
    /**
     * The pause after each Lantronix command, in ms; 0 means no pause.
     */
    private int delay = 0;
    private int DelayBetweenCommands = 150;
    public String premium = "";
    private long last_time = 0;
    private Format TimeStampFormatter;
    public String LTX_ver;
}
