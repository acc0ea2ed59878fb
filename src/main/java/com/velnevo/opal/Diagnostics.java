/*
 * Builds a monitor view: the chat component, when present, sits over a ReportTable in a split
 * pane, otherwise the table is shown alone. Each mic, RF, test and version report overwrites its
 * row under a key built from its channel or system, and only these reports are marked handled.
 * Link and unlink reports can also raise a short-lived popup.
 */
package com.velnevo.opal;

import com.velnevo.chat.Chat;
import com.velnevo.config.Param;
import com.velnevo.events.BaseEvent;
import com.velnevo.events.MicStatus;
import com.velnevo.events.StatusEvent;
import com.velnevo.events.VersionStatus;
import com.velnevo.network.UDPClient;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.opal.status.RFStatus;
import com.velnevo.opal.status.TestStatus;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The "Monitor" tab: the box's chat console (its output and typed commands) when a chat is given,
 * above the box's latest mic, RF, test and version reports. When the "micpop" preference is ON, a
 * mic that links or unlinks is also told in a popup that closes by itself.
 */
public class Diagnostics extends OpalPanel {

    /** How long a mic link popup stays up, in ms. */
    private static final int POPUP_TIME = 3000;

    /**
     * Kept so popups can be titled with the box's name.
     */
    private final BoxPanel jtp;
    private final ReportTable table = new ReportTable();

    public Diagnostics(BoxPanel jtp, String name, Chat c, UDPClient udp) {
        super(jtp, name, c, udp);
        this.jtp = jtp;
        setLayout(new BorderLayout());
        if (c != null) {
            // the chat panel holds the console output and the command field
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, c, new JScrollPane(table));
            // The console above takes 70% of any extra height when the pane resizes.
            split.setResizeWeight(0.7);
            add(split, BorderLayout.CENTER);
        } else {
            add(new JScrollPane(table), BorderLayout.CENTER);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void onStatusChanged(StatusEvent status) {
        BaseEvent be = status.getBaseEvent();
        if (be instanceof MicStatus) {
            MicStatus ms = (MicStatus) be;
            // Channels count from 0, so channel 0 is shown as "Mic 1".
            String mic = "Mic " + (ms.getChannel() + 1);
            switch (ms.getEventType()) {
                case 1:
                case 2:
                    String link = ms.getEventType() == 1 ? "linked" : "unlinked";
                    table.set(mic, link);
                    // A popup needs noPopup to be false and the micpop preference to equal ON,
                    // ignoring case; an unset preference reads as OFF.
                    if (!NextGenView.noPopup
                            && NextGenView.PrefMicPop.getValue(Param.KEY_MICPOP, "OFF").equalsIgnoreCase("ON")) {
                        popup(mic + " " + link);
                    }
                    break;
                case 3:
                    table.set(mic + " hardware", ms.getValue());
                    break;
                case 4:
                    // Voltage is shown with two decimals, e.g. 3.7 shows as "3.70 V".
                    table.set(mic + " battery", String.format("%.2f V", ms.getVoltage()));
                    break;
                case 5:
                    table.set(mic + " version", ms.getVersion());
                    break;
                default:
                    // Other report types each get their own row, e.g. type 7 on channel 0 becomes
                    // "Mic 1 report 7".
                    table.set(mic + " report " + ms.getEventType(), ms.getValue());
            }
        } else if (be instanceof RFStatus) {
            RFStatus rf = (RFStatus) be;
            table.set("RF mic " + (rf.getChannel() + 1), rf);
        } else if (be instanceof TestStatus) {
            TestStatus ts = (TestStatus) be;
            table.set("Test " + ts.getSystem() + " " + ts.getSubSystem(), ts.getStatusString());
        } else if (be instanceof VersionStatus) {
            VersionStatus vs = (VersionStatus) be;
            table.set("Version " + vs.getSystem(), vs.getVersion());
        } else {
            // Other events leave no row and stay unmarked.
            return;
        }
        be.setHandled();
    }

    private void popup(String message) {
        SwingUtilities.invokeLater(() -> {
            // Built on the Swing thread; the dialog is titled with the box and placed relative to
            // this panel.
            JDialog d = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE).createDialog(this, jtp.getBox().toString());
            // Non-modal, so the popup does not block the UI while it waits for its timer.
            d.setModal(false);
            d.setVisible(true);
            // Each popup gets its own one-shot timer, fired on the Swing thread after POPUP_TIME,
            // so overlapping popups each close on their own.
            Timer t = new Timer(POPUP_TIME, e -> d.dispose());
            t.setRepeats(false);
            t.start();
        });
    }
}
