/*
 * Shows one RssiData component per mic in a two-row grid and passes each rssi report to its mic's
 * component on the Swing thread.
 */
package com.velnevo.opal;

import com.velnevo.chat.Chat;
import com.velnevo.config.Param;
import com.velnevo.events.StatusEvent;
import com.velnevo.events.RssiEvent;
import com.velnevo.network.UDPClient;

import java.awt.GridLayout;

import javax.swing.SwingUtilities;

/**
 * The received signal strength of each mic, from the rssi reports: one RssiData per mic.
 */
public class RSSI extends OpalPanel {

    private final RssiData[] mics = new RssiData[Param.NB_CHANNELS];

    public RSSI(BoxPanel jtp, String name, Chat c, UDPClient udp) {
        super(jtp, name, c, udp);
        // Two rows of mics.length / 2 columns, e.g. 8 mics give a 2 x 4 grid.
        setLayout(new GridLayout(2, mics.length / 2, 4, 4));
        for (int i = 0; i < mics.length; i++) {
            mics[i] = new RssiData();
            add(mics[i]);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void onStatusChanged(StatusEvent status) {
        if (status.getBaseEvent() instanceof RssiEvent) {
            RssiEvent re = (RssiEvent) status.getBaseEvent();
            // Used directly as the array index, so mic numbers count from 0.
            int mic = re.getMic();
            SwingUtilities.invokeLater(() -> mics[mic].setRssi(mic, re));
            re.setHandled();
        }
    }
}
