/*
 * Shows one mic's RSSI reading in a read-only HTML pane: the mic number counted from one, the raw
 * index and its dBm value, keeping the event so slot and frequency can be read back.
 */
package com.velnevo.opal;

import com.velnevo.events.RssiEvent;

import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;

public class RssiData extends JTextPane {

    private static final float Min_dBm = -108f;
    private static final float Max_dBm = -28f; 
    private static final int Min_Index = 0; 
    private static final int Max_Index = 63; 
    private static final float Inc_dBm = ((Max_dBm-Min_dBm)/Max_Index);

    private RssiEvent re;

    public RssiData() {
        setEditable(false);
        setEditorKit(new HTMLEditorKit());
    }

    public void setRssi(int mic, RssiEvent re)  {
        this.re=re;
        String s = String.format("<b>M%d</b> %d<br/>", this.re.getMic()+1, this.re.getRssi());
        s += String.format("%4.1f dBm", convertTodBm(this.re.getRssi()));
        setText(s);
    }

    /**
     * Only valid after setRssi has stored an event.
     */
    public int getSlot() { return re.getSlot(); }
    public int getFreq() { return re.getFreq(); }

    private static float convertTodBm(int rssi) {
        // Linear map: index 0 gives -108 dBm and index 63 gives -28 dBm, about 1.27 dB per step.
        return Min_dBm+rssi*Inc_dBm;
    }

}
