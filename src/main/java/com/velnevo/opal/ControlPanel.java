/*
 * Shows a grid with one row per channel: a name, a link label and a 0..100 power bar. Mic link and
 * power reports update them on the Swing thread.
 */
package com.velnevo.opal;

import com.velnevo.config.Param;
import com.velnevo.events.BaseEvent;
import com.velnevo.events.MicStatus;
import com.velnevo.events.StatusEvent;
import com.velnevo.events.StatusListener;
import com.velnevo.opal.status.PowerStats;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Mixer view of a box: for each channel, whether its mic is linked and its power level (0..100),
 * from the box's mic and power reports.
 */
public class ControlPanel extends JPanel implements StatusListener {

    private final JLabel[] link = new JLabel[Param.NB_CHANNELS];
    private final JProgressBar[] power = new JProgressBar[Param.NB_CHANNELS];

    public ControlPanel() {
        setLayout(new GridLayout(Param.NB_CHANNELS, 3, 8, 4));
        for (int i = 0; i < Param.NB_CHANNELS; i++) {
            link[i] = new JLabel("-");
            power[i] = new JProgressBar(0, 100);
            add(new JLabel("Mic " + (i + 1)));
            add(link[i]);
            add(power[i]);
        }
    }

    /**
     * Any event numbered 12 is cast to PowerStats without a type check, so such events must carry
     * a PowerStats.
     */
    public void onStatusChanged(StatusEvent status) {
        BaseEvent be = status.getBaseEvent();
        if (be instanceof MicStatus) {
            MicStatus ms = (MicStatus) be;
            int type = ms.getEventType();
            // Only link (1) and unlink (2) mic reports are shown and marked handled; other mic
            // reports pass unmarked.
            if (type == 1 || type == 2) {
                SwingUtilities.invokeLater(() -> link[ms.getChannel()].setText(type == 1 ? "linked" : "unlinked"));
                ms.setHandled();
            }
        } else if (status.getEvent() == 12) {
            // subsystem 1 carries channels 1..4, subsystem 2 channels 5..8
            PowerStats ps = (PowerStats) be;
            // For example, subsystem 2 gives first = 4, so powers 0..3 fill bars 4..7.
            int first = (ps.getSubsystem() - 1) * 4;
            SwingUtilities.invokeLater(() -> {
                for (int i = 0; i < 4; i++) {
                    // Powers are rounded to whole numbers, and JProgressBar's default model clamps
                    // values outside 0..100 to its bounds.
                    power[first + i].setValue(Math.round(ps.getPower(i)));
                }
            });
            ps.setHandled();
        }
    }
}
