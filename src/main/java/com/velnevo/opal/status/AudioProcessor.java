package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;

import java.util.StringTokenizer;

/**
 * Class to hold information about audio processor. Index is the position in
 * the list, and id is the constant that identifies the processor. For example,
 * there might be three audio processor including position 0 id 1, position 1 id
 * 2, and position 2 id 1. This class holds information either about the
 * processor itself or about the currently selected processor.
 * 
 * To determine if this class identifies the selected processor, test to see if
 * the constant AP_SELECTED is present. If it is, this is the currently selected
 * processor.
 * 
 */
public class AudioProcessor extends BaseEvent 
{
	static final long serialVersionUID = 2593222831333350728L;
    public static final int AP_NAME = 1;
    public static final int AP_SELECTED = 2;
    public static final int AP_CHANNEL = 3;
    public static final int AP_SERIAL = 4;
    public static final int AP_AUDIO_MODE = 5;
    public static final int AP_EXT_COM = 6;
    public static final int AP_TELNET = 7;

    /**
     * Splits the reply on whitespace, skips two tokens and treats the third as the command. An
     * unknown command leaves kind at 0. Missing tokens throw NoSuchElementException, and bad
     * numbers throw NumberFormatException.
     */
    public AudioProcessor(String s) {

        StringTokenizer st = new StringTokenizer(s);
        String cmd;

        cmd = st.nextToken();
        cmd = st.nextToken();
        cmd = st.nextToken();

        if (cmd.equalsIgnoreCase("name")) {

            index = Integer.parseInt(st.nextToken());
            id = Integer.parseInt(st.nextToken());
            // Changing the delimiter to "}" lets the name contain spaces. For "... name 0 1 Room
            // A}" this gives index 0, id 1 and name "Room A".
            name = st.nextToken("}").trim();
            kind = AP_NAME;

        } else if (cmd.equalsIgnoreCase("default")) {

            selected = Integer.parseInt(st.nextToken());
            kind = AP_SELECTED;

        } else if (cmd.equalsIgnoreCase("done")) {

            // The end marker still has kind AP_NAME, so it arrives with the names and is told
            // apart by endoflist.
            name = "-- done --";
            endoflist = true;
            kind = AP_NAME;

        } else if (cmd.equalsIgnoreCase("channel")) {

            String token;

            kind = AP_CHANNEL;

            token = st.nextToken();
            channel = Integer.parseInt(token);

        } else if (cmd.equalsIgnoreCase("serial")) {

            String token;

            kind = AP_SERIAL;

            token = st.nextToken();
            baud = Integer.parseInt(token);

            token = st.nextToken();
            flow = Integer.parseInt(token);

        } else if (cmd.equalsIgnoreCase("ttmute")) {

            String token;

            kind = AP_AUDIO_MODE;

            token = st.nextToken();
            audio_mode = Integer.parseInt(token);

        } else if (cmd.equalsIgnoreCase("com")) {

            String token;

            kind = AP_EXT_COM;

            token = st.nextToken();
            // Gives true only for "true" in any letter case; any other token gives false.
            netcom = Boolean.parseBoolean(token);

            token = st.nextToken();
            ip = token;

            token = st.nextToken();
            port = Integer.parseInt(token);

            // User and password are optional. If absent they stay null, not empty.
            if (st.hasMoreTokens()) {

                token = st.nextToken();
                user = token;

                // if the next token contains a }, then we have no
                // username, so just ignore the next token

                if (user.contains("}"))
                    user = "";
            }

            if (st.hasMoreTokens()) {

                token = st.nextToken();
                pass = token;

                // if the next token contains a }, then we have no
                // password, so just ignore the next token

                if (pass.contains("}"))
                    pass = "";
            }

        } else if (cmd.equalsIgnoreCase("telnet")) {

            kind = AP_TELNET;

            // Only one token is read, so a telnet name cannot contain spaces.
            name = st.nextToken();

        }
    }

    public int getChannel() {
        return channel;
    }

    public int getIndex() {
        return index;
    }

    public int getId() {
        return id;
    }

    public int getAudioMode() {
        return audio_mode;
    }

    public int getSelected() {
        return selected;
    }

    public int getKind() {
        return kind;
    }

    public int getBaud() {
        return baud;
    }

    public int getFlow() {
        return flow;
    }

    public boolean getNetcom() {
        return netcom;
    }

    public String getAudioProcessorIP() {
        return ip;
    }

    /**
     * The port is stored as an int and widened to long here.
     */
    public long getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public boolean isEndOfList() {
        return endoflist;
    }

    public String toString() {
        return name;
    }

    private String name;
    private int kind;
    private int index;
    private boolean endoflist = false;

    private int channel;

    private int id;
    private int audio_mode;
    private int selected;
    private int baud;
    private int flow;

	private boolean netcom;
    private String ip;

    private int port;
    private String user;
    private String pass;
}
