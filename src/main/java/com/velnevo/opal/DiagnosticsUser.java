package com.velnevo.opal;

import com.velnevo.chat.Chat;
import com.velnevo.network.UDPClient;

/**
 * The Monitor tab of a connected box: the box's tab closes it before closing the chat.
 */
public class DiagnosticsUser extends Diagnostics {

    public DiagnosticsUser(BoxPanel jtp, String name, Chat c, UDPClient udp) {
        super(jtp, name, c, udp);
        jtp.setDiagnosticsPanel(this);
    }
}
