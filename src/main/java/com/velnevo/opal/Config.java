/*
 * Turns the box's config, gain, equalizer and audio processor reports from its UDP client into
 * rows of a ReportTable, one row per key, so a repeated report replaces its row instead of adding
 * one. The constructor registers the panel with its BoxPanel as the config panel, and
 * onStatusChanged marks an event handled only when it wrote a row.
 */
package com.velnevo.opal;

import com.velnevo.chat.Chat;
import com.velnevo.config.Param;
import com.velnevo.events.BaseEvent;
import com.velnevo.events.ConfigEvent;
import com.velnevo.events.StatusEvent;
import com.velnevo.network.UDPClient;
import com.velnevo.opal.status.AudioProcessor;
import com.velnevo.opal.status.EqzSetting;
import com.velnevo.opal.status.GainSetting;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

/**
 * The box's configuration as it reports it: config, dsp, gain and eqz reports, one row each.
 */
public class Config extends OpalPanel {

    /**
     * Number of gain values read from each gain report, fixed at construction.
     */
    private final int nbChannels;
    private final ReportTable table = new ReportTable();

    public Config(BoxPanel jtp, String name, Chat c, UDPClient udp, int nbChannels) {
        super(jtp, name, c, udp);
        this.nbChannels = nbChannels;
        jtp.setConfigPanel(this);
        setLayout(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public int getNbChannels() {
        return nbChannels;
    }

    @Override
    public void close() {
    }

    /**
     * Any value other than MIC2BASE reads as base to mic.
     */
    private static String direction(int d) {
        return d == Param.MIC2BASE ? "mic to base" : "base to mic";
    }

    @Override
    public void onStatusChanged(StatusEvent status) {
        BaseEvent be = status.getBaseEvent();
        if (be instanceof ConfigEvent) {
            ConfigEvent ce = (ConfigEvent) be;
            // type 6 is the IP configuration
            table.set(ce.getType() == 6 ? "IP configuration" : "Config " + ce.getType(), ce.toString());
        } else if (be instanceof GainSetting) {
            GainSetting gs = (GainSetting) be;
            String gains = "";
            // Each gain adds a leading space and two decimals, so gains 1.0 and 0.5 give " 1.00
            // 0.50", which is trimmed to "1.00 0.50".
            for (int ch = 0; ch < nbChannels; ch++) {
                gains += String.format(" %.2f", gs.getGain(ch));
            }
            table.set("Gain " + direction(gs.getDirection()), gains.trim());
        } else if (be instanceof EqzSetting) {
            EqzSetting eq = (EqzSetting) be;
            // A named equalizer is prefixed by its name and a colon, e.g. "Hall: 1.0 -2.5 ...",
            // with one decimal per band; without a name the row holds the band gains alone.
            String bands = eq.getName() == null ? "" : eq.getName() + ":";
            for (int b = 0; b < Param.NB_BANDS; b++) {
                bands += String.format(" %.1f", eq.getGain(b));
            }
            // The key carries direction and channel, so each channel keeps its own row per
            // direction.
            table.set(String.format("Eqz %s channel %d", direction(eq.getDirection()), eq.getChannel()), bands.trim());
        } else if (be instanceof AudioProcessor) {
            AudioProcessor ap = (AudioProcessor) be;
            switch (ap.getKind()) {
                case AudioProcessor.AP_NAME:
                    // the end of the list carries no processor
                    if (!ap.isEndOfList()) {
                        // Keyed by index, so each processor in the list gets its own row.
                        table.set("DSP " + ap.getIndex(), ap + " (id " + ap.getId() + ")");
                    }
                    break;
                case AudioProcessor.AP_SELECTED:
                    table.set("DSP selected", ap.getSelected());
                    break;
                case AudioProcessor.AP_CHANNEL:
                    table.set("DSP channel", ap.getChannel());
                    break;
                case AudioProcessor.AP_SERIAL:
                    table.set("DSP serial", ap.getBaud() + " baud, flow " + ap.getFlow());
                    break;
                case AudioProcessor.AP_AUDIO_MODE:
                    table.set("DSP audio mode", ap.getAudioMode());
                    break;
                case AudioProcessor.AP_EXT_COM:
                    table.set("DSP network com", (ap.getNetcom() ? "on " : "off ")
                            + ap.getAudioProcessorIP() + ":" + ap.getPort());
                    break;
                case AudioProcessor.AP_TELNET:
                    table.set("DSP telnet", ap);
                    break;
                // Unknown processor kinds leave no row, and the event is not marked handled.
                default:
                    return;
            }
        } else {
            return;
        }
        be.setHandled();
    }
}
