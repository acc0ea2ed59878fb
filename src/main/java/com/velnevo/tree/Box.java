/*
 * Box represents one device reached through a network Connection, storing that device's admin
 * credentials in a Java Preferences node keyed by the connection's IP at construction time.
 * updateUsernamePassword builds an XML config record from the in-memory credentials, writes it to
 * a temp file, and uploads it over FTP while logging in with the previously stored credentials.
 * Only after the upload returns are the new values persisted. The class also holds a chat and a
 * list of OpalPanels looked up by name, and as a StatusListener it renames itself when a NameEvent
 * arrives.
 */
package com.velnevo.tree;

import com.velnevo.chat.Chat;
import com.velnevo.events.BaseEvent;
import com.velnevo.events.StatusEvent;
import com.velnevo.events.StatusListener;
import com.velnevo.network.Connection;
import com.velnevo.network.FTPxfer;
import com.velnevo.network.UDPClient;
import com.velnevo.opal.OpalPanel;
import com.velnevo.opal.status.NameEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the Opal Box.
 *
 */
public class Box implements StatusListener {
    static Logger theLogger = Logger.getLogger(Box.class);
    private com.velnevo.network.UDPClient udpclient;
    private String username;
    private String password;
    private com.velnevo.network.Connection m_con;
    /**
     * Starts as the connection IP and can later be replaced by setName or a NameEvent; toString
     * falls back to the IP if this is null.
     */
    private String m_name;
    private Preferences myPreferences;
    private Chat chat;
    private static final String USERNAME="username";
    private static final String PASSWORD="password";
    /**
     * Searched linearly by get, which returns the first panel whose name matches.
     */
    private Vector<OpalPanel> panel;

    public Box(com.velnevo.network.Connection c) {
        m_name = c.getIP();
        m_con = c;
        // The node is chosen once from the IP, so a later rename does not move where the
        // credentials are stored.
        myPreferences = Preferences.userNodeForPackage(Box.class).node(m_name);
        // The fields start from the stored values or the defaults; the setters change only these
        // in-memory copies until updateUsernamePassword succeeds.
        this.username = myPreferences.get(USERNAME, "admin");
        this.password = myPreferences.get(PASSWORD, "PASS");
        this.panel = new Vector<OpalPanel>();
    }

    public void setUDP(com.velnevo.network.UDPClient c) {
        udpclient = c;
    }

    public com.velnevo.network.UDPClient getUDP() {
        return udpclient;
    }

    public com.velnevo.network.Connection getConnection() {
        return m_con;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getName() {
        // Delegates to toString, so a null name yields the IP.
        return toString();
    }

    public String getIP() {
        return m_con.getIP();
    }

    public String getMAC() {
        return m_con.getMAC();
    }

    @Override
    public String toString() {
        String name;

        if (m_name == null) {
            name = m_con.getIP();
        } else {
            name = m_name;
        }
        return name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public static void saveAll() {
        DocumentImpl dom = new DocumentImpl();
    }

    /**
     * Appends a box element directly to the document and records the credentials and the name as
     * attributes.
     */
    private void save(Document xmldoc) {
        Element xml_box = xmldoc.createElement("box");
        xmldoc.appendChild(xml_box);
        xml_box.setAttribute(USERNAME, username);
        xml_box.setAttribute(PASSWORD, password);
        xml_box.setAttribute("name", m_name);
    }

    /**
     * Creates xml document from username and password
     *
     * <configrecord>
     *  <configgroup name="ftp server">
     *      <configitem name="admin username">
     *          <value>admin</value>
     *      </configitem>
     *      <configitem name="admin password">
     *          <value>PASS</value>
     *      </configitem>
     *  </configgroup>
     * </configrecord>
     */
    public void updateUsernamePassword() {
        // Builds the configrecord, configgroup, configitem and value tree shown in the comment
        // above, with the current field values as text.
        Document xmldoc = new DocumentImpl();
        xmldoc.setXmlStandalone(true);

        Element configrecord = xmldoc.createElement("configrecord");
        xmldoc.appendChild(configrecord);

        Element configgroup = xmldoc.createElement("configgroup");
        configrecord.appendChild(configgroup);
        configgroup.setAttribute("name", "ftp server");

        Element configitem = xmldoc.createElement("configitem");
        configgroup.appendChild(configitem);
        configitem.setAttribute("name", "admin username");

        Element value = xmldoc.createElement("value");
        configitem.appendChild(value);
        value.appendChild(xmldoc.createTextNode(username));

        configitem = xmldoc.createElement("configitem");
        configgroup.appendChild(configitem);
        configitem.setAttribute("name", "admin password");

        value = xmldoc.createElement("value");
        configitem.appendChild(value);
        value.appendChild(xmldoc.createTextNode(password));


        try {
            File TmpFile = File.createTempFile("XML", ".xml");
            TmpFile.deleteOnExit();
            // Each permission is first cleared for everyone and then granted to the owner only, so
            // the calls must run in this order.
            TmpFile.setReadable(false, false);
            TmpFile.setReadable(true, true);
            TmpFile.setWritable(false, false);
            TmpFile.setWritable(true, true);
            FileOutputStream os = new FileOutputStream(TmpFile);
            DOMSource domSource = new DOMSource(xmldoc);
            StreamResult streamResult = new StreamResult(os);

            TransformerFactory tf = TransformerFactory.newInstance();
            try {
                Transformer serializer = tf.newTransformer();
                // The doctype is set as an output property of the Transformer.
                serializer.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
                // Makes the serializer emit a DOCTYPE whose system identifier is users.dtd.
                serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"users.dtd");
                serializer.setOutputProperty(OutputKeys.INDENT,"yes");
                // Transformer errors are logged and execution continues, so the stream is still
                // closed and an incomplete file may still be uploaded.
                serializer.transform(domSource, streamResult);
            } catch (TransformerConfigurationException ex) {
                theLogger.error(null, ex);
            } catch (TransformerException ex) {
                theLogger.error(null, ex);
            }
            try {
                os.close();
            } catch (IOException ex) {
                theLogger.error(null, ex);
            }

            // The box still has the stored credentials; they are replaced once it has the new ones
            FTPxfer ftp = new FTPxfer(getConnection().getIP(), myPreferences.get(USERNAME, "admin"), myPreferences.get(PASSWORD, "PASS"));
            theLogger.info("Sending " + TmpFile.getAbsolutePath());
            FileInputStream xml = new FileInputStream(TmpFile.getAbsoluteFile());
            try {
                // If the upload throws, the two saves are skipped, so the stored credentials
                // remain the ones the device still accepts.
                ftp.putRename("xmlconfig", xml);
                savePreference(USERNAME, username);
                savePreference(PASSWORD, password);
            } finally {
                try {
                    // The nested finally deletes the temp file even if closing the input stream
                    // throws.
                    xml.close();
                } finally {
                    TmpFile.delete();
                }
            }
        } catch (IOException ex) {
            // I/O failures are only logged, so the caller cannot tell whether the device or the
            // preferences were updated.
            theLogger.error(null, ex);
        }
    }

    private void savePreference(String key, String value) {
        // The value goes into the in-memory node first; flush then writes it to the backing store,
        // and a flush failure is logged while the value stays in memory.
        myPreferences.put(key, value);
        try {
            myPreferences.flush();
        } catch (BackingStoreException ex) {
            theLogger.error("Cannot save preference", ex);
        }
    }

    public Chat getChat() {
        return chat;
    }

    public void addChat(Chat chat) {
        this.chat = chat;
    }

    public void add(OpalPanel p) {
        panel.add(p);
    }

    public OpalPanel get(String s) {
        for (OpalPanel p : panel) {
            // The comparison ignores case, so looking up "Main" finds a panel named "MAIN"; a null
            // argument matches nothing and the method returns null.
            if (p.getName().equalsIgnoreCase(s)) {
                return p;
            }
        }
        return null;
    }

    public void onStatusChanged(StatusEvent status) {
        BaseEvent o = status.getBaseEvent();
        // Only NameEvents are acted on; any other event is left unhandled for other listeners.
        if(o instanceof NameEvent) {
            NameEvent ne = (NameEvent)o;
            setName(ne.getName());
            // Marks the event as handled once the new name has been applied.
            ne.setHandled();
        }
    }
}
