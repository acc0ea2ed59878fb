/*
 * Drives a multi-slot microphone docking station through an FTDI USB device: the CBUS bit-bang
 * pins choose which slot's serial line reaches the host and, with DTR, switch the station between
 * normal, programming and command-line modes. A reader thread started in the constructor streams
 * the selected mic's output, handing brace-delimited messages to RegEventFactory and showing all
 * other text in the connected panel's text area. reset and loadBootLoader wait for a mic's STX,
 * send boot code and mark the slot present. readConfig then queries each present mic with console
 * commands and parses the replies back out of that text area, so it needs the panel connected and
 * the reader running.
 */
package com.velnevo.opal.mic;

import com.ftdichip.ftd2xx.BitBangMode;
import com.ftdichip.ftd2xx.DataBits;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.FlowControl;
import com.ftdichip.ftd2xx.Parity;
import com.ftdichip.ftd2xx.Port;
import com.ftdichip.ftd2xx.StopBits;
import com.velnevo.REG.RegEvent;
import com.velnevo.REG.RegEventFactory;
import com.velnevo.Sitel;
import com.velnevo.dect.IPUI;
import com.velnevo.dect.Mask;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.mic.MicInfo;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.opal.DockingStationPanel;
import com.velnevo.thread.StopableThread;
import com.velnevo.thread.Util;
import com.velnevo.usb.FileDownloader;
import com.velnevo.usb.NoMICException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class DockingStation implements Runnable {

    static Logger theLogger = Logger.getLogger(DockingStation.class);

    /**
     * Per-mic settings filled by readConfig, eight entries indexed by mic number minus one,
     * whatever nbmic is.
     */
    private MicConfig[] mc;

    public DockingStation(Device dev, int nbmic) {
        this.dev = dev;
        this.nbmic=nbmic;
        mc = new MicConfig[8];
        // hasMic is a field initializer, so its eight-element array already exists when this loop
        // runs.
        for (int i = 0; i < hasMic.length; i++) {
            hasMic[i] = false;
            mc[i] = new MicConfig(this);
        }
        // setSelectedMic indexes this array with mic - 1, so on a four-mic station mic numbers
        // above 4 are out of range.
        if(nbmic==4) {
            micMapping=new byte[] { 4, 1, 2, 7 }; // Slot 5 -> 4, 2->1, 3->2, 8->7
        } else {
            micMapping=new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
        }
        setSelectedMic(1);
        startReader();
    }

    public int getNbMic() { return(nbmic); }

    /**
     * The red LED is driven by the RTS line; readConfig keeps it lit for the whole scan.
     */
    public void setRedLED(boolean onoff) {
        try {
            dev.getPort().setRTS(onoff);
        } catch (FTD2xxException ex) {
            theLogger.error("Cannot set LED ", ex);
        }
    }

    public void updateFirmwareLatest(int micNumber) {
        updateFirmware(micNumber,NextGenView.theFirmwareManager.getLatest(),FirmwareBundle.getMicFirmware(Sitel.Processor.Sitel_14480));
    }

    /**
     * Sends 0x5a and waits for 'C' before streaming the image; micNumber only appears in the log,
     * so the wanted mic must already be selected.
     */
    public void updateFirmware(int micNumber, FirmwareBundle fb, String firmwareFile) {
        int n = 0;
        try {
            
            theLogger.debug("Erasing old firmware");
            dev.write(0x5a);
            while (true) {
                byte v;
                // A 0xff byte is skipped and reading goes on
                if ((v = (byte) dev.read()) != -1) {
                    // The latency timer drops to 1 ms so short replies come back quickly; after
                    // the image a closing 0xff should be answered with 0xaa, and any other reply
                    // is only logged.
                    if(v == 'C') {
                        theLogger.debug("Ready to send firmware");
                        dev.setLatencyTimer(1);
                        sendFile(fb.getStream(firmwareFile));
                        dev.write(0xff);
                        int b = dev.read()&0xff;
                        if (b != 0xaa) {
                            theLogger.debug(String.format("Last byte received: %x", b));
                        }
                        return;
                    }
                    theLogger.debug(String.format("Got %d(%c)", v, v));
                    // Only bytes other than 0xff and 'C' count, so 100 of them end the attempt
                    // while 0xff bytes keep the loop waiting.
                    n++;
                    if (n == 100) {
                        theLogger.error("Fail erase");
                        return;
                    }
                }
            }
        } catch (IOException ex) {
            theLogger.error("Cannot program Mic " + micNumber, ex);
        }
    }

    public void setModeNormal() {
        switchMode(DockingStationMode.DOCKING_STATION_NORMAL);
    }

    public void setModeProgramming() {
        switchMode(DockingStationMode.DOCKING_STATION_PROGRAMMING);
    }

    public void setModeCli() {
        switchMode(DockingStationMode.DOCKING_STATION_CLI);
    }

    /**
     * Programming and normal both drive the CBUS low nibble to 8 for 9 s and then back to 0,
     * differing only in DTR (high for programming, low for normal). Errors are logged, not thrown,
     * and selectedSlot is not updated even though the pins no longer hold it.
     */
    private void switchMode(DockingStationMode mode) {
        try {
            if (mode == DockingStationMode.DOCKING_STATION_PROGRAMMING) {
                dev.getPort().setDTR(true);
                dev.setBitBangMode(0xf8, BitBangMode.CBUS);
                Util.Sleep(9000);
                dev.setBitBangMode(0xf0, BitBangMode.CBUS);
                Util.Sleep(450);
            } else if (mode == DockingStationMode.DOCKING_STATION_NORMAL) {
                dev.getPort().setDTR(false);
                dev.setBitBangMode(0xf8, BitBangMode.CBUS);
                Util.Sleep(9000);
                dev.setBitBangMode(0xf0, BitBangMode.CBUS);
                setRedLED(false);
            } else if (mode == DockingStationMode.DOCKING_STATION_CLI) {
                dev.setBitBangMode(0xf8, BitBangMode.CBUS);
                Util.Sleep(6000);
            }
        } catch (FTD2xxException ex) {
            theLogger.error("Cannot switch mode", ex);
        }
    }

    public void reset(int micNumber)
            throws IOException, NoMICException {
        Sitel s = new Sitel();
        reset(micNumber,s.getResetCode());
    }
    /**
     * After the bootloader code, 0x5a asks for a processor id: 0x40 means Sitel_14441, 0x80
     * Sitel_14480, anything else Sitel_Unknown.
     */
    public Sitel.Processor loadBootLoader(int micNumber)
            throws IOException, NoMICException {
        Sitel s = new Sitel();
        reset(micNumber,s.getBootLoaderCode());
        dev.write(0x5a);
        int type=dev.read()&0xff;
        if(type==0x40) {
            return(Sitel.Processor.Sitel_14441);
        }
        if(type==0x80) {
            return(Sitel.Processor.Sitel_14480);
        }
        theLogger.error(String.format("Unknown mic type %x ",type));
        return(Sitel.Processor.Sitel_Unknown);
    }

    private void reset(int micNumber, int[] bootCode)
	    throws FTD2xxException, IOException, NoMICException {
        // Cleared first so a slot that times out or fails stays marked empty.
        hasMic[micNumber - 1] = false;
        Port p = dev.getPort();
        setSelectedMic(micNumber);
        // The handshake runs at 9600 baud 8N1 without flow control; on success the port stays at
        // 9600, and only the timeout path restores 115200.
        p.setBaudRate(9600);
        p.setFlowControl(FlowControl.NONE);
        p.setDataCharacteristics(DataBits.DATA_BITS_8, StopBits.STOP_BITS_1, Parity.NONE);
        dev.setUSBParameters(64, 64);
        Util.Sleep(800);
        // n counts every pass, empty polls and non-STX bytes alike, so after 399 passes, about 2 s
        // of 5 ms sleeps when nothing arrives, NoMICException is thrown.
        int n = 0;
        // Wait for the STX sent by the mic
        while (true) {
            int stx = 0;
            if (++n == 400) {
                p.setBaudRate(115200);
                theLogger.debug("No stx for mic " + micNumber);
                throw new NoMICException();
            }
            try {
                if (dev.getReceiveQueueStatus() <= 0) {
                    Util.Sleep(5);
                    continue;
                }
                theLogger.debug(String.format("Mic %d: Trying to read something", micNumber));
                stx = dev.read();
                theLogger.debug(String.format("Reading %c %x", stx & 0xFF, stx));
                // 2 is the ASCII STX byte.
                if (stx == 2) {
                    break;
                }
            } catch (IOException ex) {
                theLogger.debug("No mic in slot " + micNumber);
                throw new NoMICException();
            } catch (Throwable ex) {
                // Other failures are only logged; the wait continues and still counts toward the
                // limit.
                theLogger.debug("Other exception ", ex);
            }
        }
        /* We can write */
        sendBootCode(bootCode);
        // Set only once the boot code has gone out; readConfig queries only mics marked here.
        hasMic[micNumber - 1] = true;
    }

    /**
     * Each call wraps the same device in a fresh FileDownloader.
     */
    private void sendBootCode(int[] bootCode) throws IOException, NoMICException {
        FileDownloader fd = new FileDownloader(getDevice());
        fd.sendBootCode(bootCode);
    }

    private void sendFile(InputStream is) throws FTD2xxException, IOException {
        FileDownloader fd = new FileDownloader(getDevice());
        fd.sendFileSitel(is);
    }

    /**
     * Only logs; no device setup happens here.
     */
    public void initDevice() throws FTD2xxException {
        theLogger.debug("Initialzing docking station");
    }

    public Device getDevice() {
        return (dev);
    }

    /**
     * Bytes go out one at a time with 1 ms gaps, ending in CR; the 500 ms wait lets the mic start
     * its reply, which the reader routes to the panel. getBytes uses the platform default charset.
     */
    public void sendCommand(String command) {
        String s = command + "\r";
        lastCommand = command;
        try {
            for (byte b : s.getBytes()) {
                dev.write(b);
                Util.Sleep(1);
            }
            Util.Sleep(500);
        } catch (FTD2xxException ex) {
            theLogger.error("Cannot send command to MIC", ex);
        }
    }

    public void startReader() {
        // Only one reader runs at a time. A reader told to stop is waited for, so a new one
        // starts. keepReading is set first so an earlier stopReader does not stop the new thread.
        if(reader!=null && !keepReading) {
            reader.waitThread();
        }
        if(reader==null || !reader.isAlive()) {
            keepReading=true;
            is = dev.getInputStream();
            reader = new StopableThread(this) {

                // Only clears keepReading; the thread ends at run's next loop check, and
                // waitThread busy-waits in 1 ms steps until it has.
                public void cancelThread() {
                    stopReader();
                }

                public void waitThread() {
                    while (isAlive()) {
                        Util.Sleep(1);
                    }
                }
            };
            reader.start();
        }
    }

    private StopableThread reader = null;
    
    /**
     * Stop the reader
     */
    public void stopReader() {
        // Returns at once; the reader may still be running until its next loop check.
        keepReading=false;
    }

    /* Thread reader */
    public void run() {
        try {
            // Bytes accumulate in s until they can be split. For s = "ok{A}\nrest", the first pass
            // shows "ok", the next builds "{A}" and leaves "rest", and the third shows "rest" and
            // empties the buffer.
            byte[] b = new byte[128];
            String s = "";
            while (keepReading) {
                while(is.available()>0) {
                    int l = is.read(b);
                    s += new String(b, 0, l);
                }
                // The sleep happens only when nothing is buffered; a partial brace message loops
                // without sleeping until its end arrives.
                if (s.length() ==0) {
                    Util.Sleep(10);
                    continue;
                }
                int n0 = s.indexOf("{");
                // Without a panel this text is dropped.
                if (n0 == -1) {
                    // No bracket at all
                    if (dsp != null) {
                        dsp.jTextArea1.append(s);
                        dsp.jTextArea1.setCaretPosition(dsp.jTextArea1.getText().length());
                    }
                    s = ""; // Reset buffer
                    continue;
                }
                if (n0 > 0) {
                    // Bracket is not at 0, so print before
                    String before = s.substring(0, n0);
                    s = s.substring(n0);
                    if (dsp != null) {
                        dsp.jTextArea1.append(before);
                        dsp.jTextArea1.setCaretPosition(dsp.jTextArea1.getText().length());
                    }
                    continue;
                }
                // "}\n" is searched first, so it wins even when a "}\r\n" appears earlier in the
                // buffer.
                int n1 = s.indexOf("}\n");
                if (n1 == -1) {
                    n1 = s.indexOf("}\r\n");
                }
                if (n1 > 0) {
                    String msg = s.substring(0, n1 + 1);
                    // For a "}\r\n" ending, skipping two characters leaves the '\n', which the
                    // next pass shows as plain text.
                    s = s.substring(n1 + 2);
                    try {
                        // A message the factory cannot parse is dropped and reading goes on.
                        RegEventFactory.build(msg);
                    } catch (Throwable ex) {
                    }
                }
            }
        } catch (Throwable ex) {
            // Any other error ends the thread with keepReading still true; startReader then finds
            // it dead and starts a new one.
            theLogger.error("InputStream error ", ex);
        }
    }

    /**
     * Set only by a completed reset; cleared when reset starts or when readConfig fails for that
     * mic.
     */
    private boolean[] hasMic = new boolean[8];
    /**
     * Its jTextArea1 both shows console text and serves as the reply buffer readConfig parses;
     * null until connectToStationPanel.
     */
    private DockingStationPanel dsp;
    private Device dev;
    public boolean hasMic(int mic) {
        return (hasMic[mic - 1]);
    }

    /**
     * For each present mic, each query clears the panel text, sends a command and reads what the
     * reader appended within a second. With dsp null the first panel access throws, and the
     * per-mic catch marks that mic absent.
     */
    public void readConfig(boolean stop) {

        PatternCompiler compiler = new Perl5Compiler();
        Pattern pattern_mic_type = null;
        Pattern pattern_attn1 = null;
        Pattern pattern_attn2 = null;
        Pattern pattern_newmic = null;
        PatternMatcher matcher = new Perl5Matcher();

        try {
            pattern_mic_type = compiler.compile("Microphone Type = (\\d{1,3})");
            //  "RF power = 15"
            //  "RF power = Automatic (15 SiTel attn. level)";

            pattern_attn1 = compiler.compile("RF power = (\\d{1,2})");
            pattern_attn2 = compiler.compile("RF power = Automatic \\((\\d{1,2})");

            pattern_newmic = compiler.compile("pp_>");

        } catch (MalformedPatternException e) {
            theLogger.error("Bad pattern " + e);
        }
       setRedLED(true);
        // IPUI and mask are cleared first, so a mic that is absent or fails ends with both null.
        for (int mic = 1; mic <= 8; mic++) {
            mc[mic - 1].setIPUI(null);
            mc[mic - 1].setMask(null);
            try {
                if (hasMic(mic)) {
                    setSelectedMic(mic);
                    sendCommand("echo 0");
                    if (stop) {
                        sendCommand("stop");
                    }
                    // Up to two tries; a try succeeds only when both IPUI and mask are set.
                    for (int nbtry = 0; nbtry <= 1; nbtry++) {
                        // Clearing string register 1 keeps a stale value from satisfying waitReg
                        // below; register 2 is not cleared.
                        RegEventFactory.clearEvent(RegEvent.DataType.STRING, 1);
                        dsp.jTextArea1.setText("");
                        sendCommand("config");
                        Util.Sleep(1000);
                        String s = dsp.jTextArea1.getText();
                        int i = s.indexOf("IPUI = ");
                        int c = s.indexOf("Carriers = ");
                        // "IPUI = " is 7 characters, the IPUI 10, and two separator characters put
                        // "Carriers = " 19 after it. For i = 100 the IPUI is read from 107..116, c
                        // = 119 and the mask from 130..137.
                        if (i >= 0 && c >= 0 && c - i == 19) {
                            mc[mic - 1].setIPUI(new IPUI(s.substring(i + 7, i + 7 + 10)));
                            mc[mic - 1].setMask(new Mask(s.substring(c + 11, c + 11 + 8)));
                        } else {
                            // Otherwise the values come from string registers 1 and 2, delivered
                            // as brace messages through RegEventFactory.
                            RegEvent ip = RegEventFactory.waitReg(RegEvent.DataType.STRING, 1);
                            RegEvent ma = RegEventFactory.waitReg(RegEvent.DataType.STRING, 2);
                            if (ip != null && ma != null) {
                                mc[mic - 1].setIPUI(new IPUI(ip.getString(0)));
                                mc[mic - 1].setMask(new Mask(ma.getString(0)));
                            }
                        }
                        if (mc[mic - 1].getIPUI() == null || mc[mic - 1].getMask() == null) {
                            theLogger.error("Cannot get ipui/carrier for mic " + mic);
                            mc[mic - 1].setIPUI(null);
                            mc[mic - 1].setMask(null);
                            continue;
                        }
                        break;
                    }
                    // This loop has no break, so both passes always run and the second pass's
                    // findings overwrite the first.
                    for (int nbtry = 0; nbtry <= 1; nbtry++) {
                        RegEventFactory.clearEvent(RegEvent.DataType.STRING, 1);
                        dsp.jTextArea1.setText("");
                        sendCommand("mic_type");
                        Util.Sleep(1000);
                        String s = dsp.jTextArea1.getText();
                        // Without the "pp_>" prompt the mic is marked Opal; with it the flag is
                        // cleared.
                        if (!matcher.contains(s, pattern_newmic)) {
                            mc[mic - 1].setOpal(true);
                        } else {
                            mc[mic - 1].setOpal(false);
                        }
                        if (matcher.contains(s, pattern_mic_type)) {
                            MatchResult result = matcher.getMatch();
                            int t = Integer.parseInt(result.group(1));
                            MicInfo mt = new MicInfo(t);
                            mc[mic - 1].setMicInfo(mt);
                        } else {
                            theLogger.error("Cannot read mic_type " + mic);
                        }
                    }
                    for (int nbtry = 0; nbtry <= 1; nbtry++) {
                        RegEventFactory.clearEvent(RegEvent.DataType.STRING, 1);
                        dsp.jTextArea1.setText("");
                        sendCommand("attn");
                        Util.Sleep(1000);
                        String s = dsp.jTextArea1.getText();
                        MatchResult result = null;
                        // The plain number is tried first; its digit group cannot match
                        // "Automatic", so "RF power = Automatic (15" falls to the second pattern
                        // and gives 15.
                        if (matcher.contains(s, pattern_attn1)) {
                            result = matcher.getMatch();
                        } else if (matcher.contains(s, pattern_attn2)) {
                            result = matcher.getMatch();
                        }
                        if (result != null) {
                            int t = Integer.parseInt(result.group(1));
                            mc[mic - 1].setAttn(t);
                        } else {
                            theLogger.error("Cannot read attn " + mic);
                            continue;
                        }
                        break;
                    }
                }
            } catch (Throwable ex) {
                // An error for one mic, a missing panel included, marks only that mic absent; the
                // scan moves on.
                theLogger.error("Cannot get config for mic " + mic,ex);
                hasMic[mic - 1] = false;
            }
        }
         setRedLED(false);
    }

    /**
     * Getters take mic numbers 1..8; IPUI and mask are null when the last readConfig could not
     * read them.
     */
    public IPUI getIPUI(int mic) {
        return (mc[mic - 1].getIPUI());
    }

    public int getAttn(int mic) {
        return (mc[mic - 1].getAttn());
    }

    public boolean isOpal(int mic) {
        return (mc[mic - 1].isOpal());
    }

    public Mask getMask(int mic) {
        return (mc[mic - 1].getMask());
    }

    public MicInfo getMicInfo(int mic) {
        return (mc[mic - 1].getMicInfo());
    }

    /**
     * Physical slot last written to the CBUS pins by setSelectedMic.
     */
    private int selectedSlot;
    /**
     * volatile because callers write it from their own threads while the reader thread polls it.
     */
    private volatile boolean keepReading;
    private InputStream is;
    private byte[] micMapping;
    private int nbmic;
    String lastCommand;

    /**
     * Select which MIC output to read
     * @param mic 1-8
     */

    public void setSelectedMic(int mic) {
        // For mic 1 on a four-mic station the slot is 4, so the pins get 0xf4. Purging before and
        // after the 700 ms settle drops bytes from the previous slot and any produced while
        // switching.
        selectedSlot = micMapping[mic - 1];
        try {
            dev.purgeReceiveBuffer();
            dev.setBitBangMode(0xf0 | (selectedSlot & 0xf), BitBangMode.CBUS);
            Util.Sleep(700);
            dev.purgeReceiveBuffer();
        } catch (NullPointerException npe) {
        } catch (FTD2xxException ex) {
            theLogger.error("Cannot set BitbangMode", ex);
        }
    }

    /**
     * Must be called before readConfig, which reads mic replies from this panel's text area.
     */
    public void connectToStationPanel(DockingStationPanel dsp) {
        this.dsp = dsp;
    }

    public DockingStationPanel getPanel() {
        return (dsp);
    }
}
