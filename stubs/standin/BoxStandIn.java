package standin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stand-in for the Executive HD box, a network device that is not rebuilt here. It plays the box
 * on one address of this machine: the Lantronix discovery probe on UDP 30718, the telnet console
 * on TCP 23 (enable/password, the UDP status link, setname, replies read from a reply file) and
 * FTP on 21 (user admin / PASS until an uploaded xmlconfig sets others, a writable home folder).
 * Every command line it receives is printed on stdout.
 *
 * Settings, as key=value arguments or system properties of the same name:
 * address (127.0.0.2), name (Box-&lt;last octet&gt;), mac (00:20:4A:00:00:&lt;last octet&gt;),
 * password (the program's default telnet password; empty = no password asked),
 * replies (stubs/standin/replies.txt), ftphome (a new temp folder).
 *
 * Reply file: one mapping a line, "&lt;command prefix&gt; =&gt; &lt;reply line&gt;" (several lines for one
 * prefix give several reply lines, an empty reply only hides a shorter prefix); "#" starts a
 * comment line. A command gets the lines of the longest prefix it starts with; "$1" is replaced by
 * its first argument. A reply line starting with "{" goes to the UDP client, the others over
 * telnet.
 */
public class BoxStandIn
{
    private static final int IAC = 255, DONT = 254, WILL = 251, SB = 250, AYT = 246, SE = 240;
    private static final Pattern AVR = Pattern.compile("AVR \"(.*)\"");

    private final InetAddress address;
    private final byte[] mac = new byte[6];
    private final String password;
    private final Map<String, List<String>> replies = new LinkedHashMap<String, List<String>>();
    private final Map<Integer, UdpLink> links = new ConcurrentHashMap<Integer, UdpLink>();
    private volatile String name;
    private FtpServer ftp;
    private DatagramSocket discovery;
    private ServerSocket telnet;
    private final List<Socket> sessions = Collections.synchronizedList(new ArrayList<Socket>());
    /** Every command line received, as printed (for in-process use) */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception
    {
        InetAddress address = InetAddress.getByName(setting(args, "address", "127.0.0.2"));
        int last = address.getAddress()[3] & 0xFF;
        String ftphome = setting(args, "ftphome", null);
        if (ftphome == null)
        {
            ftphome = Files.createTempDirectory("standin-ftp").toString();
        }
        BoxStandIn box = new BoxStandIn(address,
                setting(args, "name", "Box-" + last),
                setting(args, "mac", String.format("00:20:4A:00:00:%02X", last)),
                setting(args, "password", "TELNET_PASSWORD_PLACEHOLDER"),
                setting(args, "replies", "stubs/standin/replies.txt"));
        box.start(ftphome);
        System.out.println("[" + address.getHostAddress() + "] box " + box.name + " ready, FTP home " + ftphome);
        Thread.currentThread().join();
    }

    private static String setting(String[] args, String key, String def)
    {
        for (String a : args)
        {
            if (a.startsWith(key + "="))
            {
                return a.substring(key.length() + 1);
            }
        }
        return System.getProperty(key, def);
    }

    public BoxStandIn(InetAddress address, String name, String mac, String password, String replyFile) throws IOException
    {
        this.address = address;
        this.name = name;
        this.password = password;
        String[] hex = mac.split("[:-]");
        for (int i = 0; i < 6; i++)
        {
            this.mac[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        for (String line : Files.readAllLines(new File(replyFile).toPath(), StandardCharsets.ISO_8859_1))
        {
            int arrow = line.indexOf("=>");
            if (line.trim().startsWith("#") || arrow < 0)
            {
                continue;
            }
            List<String> lines = replies.computeIfAbsent(line.substring(0, arrow).trim(), k -> new ArrayList<String>());
            String reply = line.substring(arrow + 2).trim();
            if (!reply.isEmpty())
            {
                lines.add(reply);
            }
        }
    }

    /** Starts FTP (home folder ftphome), the discovery answer and telnet */
    public void start(String ftphome) throws Exception
    {
        startFtp(ftphome);
        startDiscovery();
        startTelnet();
        // The status links' keep alive
        start(new Runnable()
        {
            public void run()
            {
                while (!telnet.isClosed())
                {
                    for (UdpLink l : links.values())
                    {
                        if (l.client != null)
                        {
                            l.send("{ Lan OK }");
                        }
                    }
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }
        });
    }

    /** Stops every server and connection of this box (for in-process use) */
    public void close() throws IOException
    {
        ftp.stop();
        discovery.close();
        telnet.close();
        synchronized (sessions)
        {
            for (Socket s : sessions)
            {
                s.close();
            }
        }
        for (UdpLink l : links.values())
        {
            l.socket.close();
        }
    }

    private void startFtp(final String home) throws Exception
    {
        FtpServerFactory server = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(address.getHostAddress());
        listener.setPort(21);
        server.addListener("default", listener.createListener());
        final UserManager users = new PropertiesUserManagerFactory().createUserManager();
        final BaseUser admin = new BaseUser();
        admin.setName("admin");
        admin.setPassword("PASS");
        admin.setHomeDirectory(home);
        admin.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(admin);
        server.setUserManager(users);
        // A box's FTP replaces the target of a rename: the old file goes first
        server.getFtplets().put("replace", new DefaultFtplet()
        {
            @Override
            public FtpletResult onRenameStart(FtpSession session, FtpRequest request) throws FtpException
            {
                FtpFile to = session.getFileSystemView().getFile(request.getArgument());
                if (session.getRenameFrom() != null && to.isFile())
                {
                    to.delete();
                }
                return FtpletResult.DEFAULT;
            }

            /** Like the box, takes its FTP login from an uploaded xmlconfig */
            @Override
            public FtpletResult onRenameEnd(FtpSession session, FtpRequest request) throws FtpException, IOException
            {
                if (request.getArgument().equals("xmlconfig"))
                {
                    Map<String, String> values = new LinkedHashMap<String, String>();
                    try
                    {
                        // read as XML, so that its escapes are undone; its users.dtd is not loaded
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
                        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        NodeList items = factory.newDocumentBuilder().parse(new File(home, "xmlconfig")).getElementsByTagName("configitem");
                        for (int i = 0; i < items.getLength(); i++)
                        {
                            Element item = (Element) items.item(i);
                            NodeList value = item.getElementsByTagName("value");
                            if (value.getLength() > 0)
                            {
                                values.put(item.getAttribute("name"), value.item(0).getTextContent());
                            }
                        }
                    }
                    catch (ParserConfigurationException | SAXException ex)
                    {
                        System.out.println("xmlconfig: " + ex);
                    }
                    String user = values.get("admin username"), password = values.get("admin password");
                    if (user != null && password != null)
                    {
                        users.delete(admin.getName());
                        admin.setName(user);
                        admin.setPassword(password);
                        users.save(admin);
                    }
                }
                return FtpletResult.DEFAULT;
            }
        });
        ftp = server.createServer();
        ftp.start();
    }

    /** Answers the Lantronix probe 00 00 00 F6 with a 30-byte reply: byte 3 = F7, MAC at 24..29 */
    private void startDiscovery() throws IOException
    {
        final DatagramSocket socket = discovery = new DatagramSocket(new InetSocketAddress(address, 30718));
        start(new Runnable()
        {
            public void run()
            {
                byte[] buf = new byte[2048];
                while (!socket.isClosed())
                {
                    try
                    {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        socket.receive(p);
                        if (p.getLength() >= 4 && buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == (byte) 0xF6)
                        {
                            byte[] r = new byte[30];
                            r[3] = (byte) 0xF7;
                            System.arraycopy(mac, 0, r, 24, 6);
                            socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                        }
                    }
                    catch (IOException ex)
                    {
                        System.out.println("discovery: " + ex);
                    }
                }
            }
        });
    }

    private void startTelnet() throws IOException
    {
        final ServerSocket server = telnet = new ServerSocket(23, 50, address);
        start(new Runnable()
        {
            public void run()
            {
                while (!server.isClosed())
                {
                    try
                    {
                        start(new Session(server.accept()));
                    }
                    catch (IOException ex)
                    {
                        System.out.println("telnet: " + ex);
                    }
                }
            }
        });
    }

    private static void start(Runnable r)
    {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** One telnet connection */
    private class Session implements Runnable
    {
        private final Socket socket;
        private final OutputStream out;
        private boolean awaitingPassword;
        private UdpLink link;

        Session(Socket socket) throws IOException
        {
            this.socket = socket;
            sessions.add(socket);
            out = socket.getOutputStream();
        }

        public void run()
        {
            try
            {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                StringBuilder line = new StringBuilder();
                for (int c = in.read(); c >= 0; c = in.read())
                {
                    if (c == IAC)
                    {
                        c = in.read();
                        if (c == AYT)
                        {
                            send("Here, here");
                        }
                        else if (c >= WILL && c <= DONT)
                        {
                            in.read();
                        }
                        else if (c == SB)
                        {
                            for (int b = in.read(); b >= 0; b = in.read())
                            {
                                if (b == IAC && in.read() == SE)
                                {
                                    break;
                                }
                            }
                        }
                    }
                    else if (c == '\r' || c == '\n')
                    {
                        if (line.length() > 0)
                        {
                            command(line.toString().trim());
                            line.setLength(0);
                        }
                    }
                    else if (c != 0)
                    {
                        line.append((char) c);
                    }
                }
                socket.close();
            }
            catch (IOException ex)
            {
                System.out.println("[" + address.getHostAddress() + "] telnet closed: " + ex);
            }
        }

        private void command(String text) throws IOException
        {
            System.out.println("[" + address.getHostAddress() + "] " + text);
            received.add(text);
            if (awaitingPassword)
            {
                awaitingPassword = false;
                send(text.equals(password) ? "(enable)#" : "Bad password");
                return;
            }
            Matcher m = AVR.matcher(text);
            if (m.matches())
            {
                text = m.group(1);
            }
            String[] w = text.split("\\s+");
            try
            {
                if (w[0].equals("enable"))
                {
                    awaitingPassword = !password.isEmpty();
                    send(awaitingPassword ? "Password:" : "(enable)#");
                }
                else if (w[0].equals("udp"))
                {
                    udp(Integer.parseInt(w[1]), w[2].equals("1"));
                }
                else if (w[0].equals("setname"))
                {
                    name = text.substring("setname".length()).trim().replace("\"", "");
                    reply("{ Lan name " + name + " }");
                }
                else if (w[0].equals("enablepremium"))
                {
                    send("Invalid premium key");
                }
                else
                {
                    String best = null;
                    for (String prefix : replies.keySet())
                    {
                        if (text.startsWith(prefix) && (best == null || prefix.length() > best.length()))
                        {
                            best = prefix;
                        }
                    }
                    if (best != null)
                    {
                        for (String r : replies.get(best))
                        {
                            reply(r.replace("$1", w.length > 1 ? w[1] : ""));
                        }
                    }
                }
            }
            catch (RuntimeException ex)
            {
                send("Error: " + ex);
            }
        }

        /** udp &lt;port&gt; 1|0: opens or closes the status link on that port */
        private void udp(int port, boolean on) throws IOException
        {
            if (on)
            {
                synchronized (links)
                {
                    link = links.get(port);
                    if (link == null)
                    {
                        link = new UdpLink(port);
                        links.put(port, link);
                    }
                }
            }
            else
            {
                UdpLink l = links.remove(port);
                if (l != null)
                {
                    l.socket.close();
                }
                if (l == link)
                {
                    link = null;
                }
            }
        }

        /** A status line goes to the UDP client once it said hello, anything else over telnet */
        private void reply(String line) throws IOException
        {
            if (line.startsWith("{") && link != null && link.client != null)
            {
                link.send(line);
            }
            else
            {
                send(line);
            }
        }

        private void send(String line) throws IOException
        {
            synchronized (out)
            {
                out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }
    }

    /** The UDP status link: the client's hello names its address; status lines go there */
    private class UdpLink implements Runnable
    {
        private final DatagramSocket socket;
        private volatile SocketAddress client;

        UdpLink(int port) throws IOException
        {
            socket = new DatagramSocket(new InetSocketAddress(address, port));
            start(this);
        }

        public void run()
        {
            byte[] buf = new byte[1024];
            try
            {
                while (true)
                {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    if (new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1).trim().equals("hello"))
                    {
                        client = p.getSocketAddress();
                        send("{ Lan name " + name + " }");
                    }
                }
            }
            catch (IOException ex)
            {
                // closed by "udp <port> 0"
            }
        }

        void send(String message)
        {
            byte[] b = message.getBytes(StandardCharsets.ISO_8859_1);
            try
            {
                socket.send(new DatagramPacket(b, b.length, client));
            }
            catch (IOException ex)
            {
                System.out.println("udp: " + ex);
            }
        }
    }
}
