/*
 * Pairs each docked microphone with the base units reached through the box's chat link, writing
 * the same random key into both the mic and its base slot. start() runs two background threads at
 * a time. First one reads mic IPUIs from the docking station while the other stops each base and
 * reads its RFPI, carrier mask and current subscriptions. After both are joined, one thread
 * programs the mics and the other writes base memory and reboots. The threads share the rfpi,
 * mask, basemic, dsmic and keys fields, and the lock-guarded abort flag lets a failed base read
 * skip the whole writing phase.
 */
package com.velnevo.opal.tools;

import com.velnevo.chat.Chat;
import com.velnevo.dect.BadDectID_Exception;
import com.velnevo.dect.BadMask_Exception;
import com.velnevo.dect.IPUI;
import com.velnevo.dect.Mask;
import com.velnevo.dect.RFPI;
import com.velnevo.macro.MacroManager;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.nextgen.OkDialog;
import com.velnevo.opal.BoxPanel;
import com.velnevo.opal.Config;
import com.velnevo.opal.mic.DockingStation;
import com.velnevo.thread.Util;
import com.velnevo.usb.NoMICException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 *
 * The purpose of that class is to quickly pair the docked mics with the base.
 * Any mic already paired to another base will be overwritten.
 * 
 * Step:
 * 1- Get base configuration:
 *  1.1- send "stop" command to each base
 *  1.2- send "config" to each base and parse its RFPI and carriers mask
 *  1.3- send "bb# show_nvram" to each base and remember the paired mics
 * 2- Get mic configuration:
 *  2.1- set the docking station in programming mode
 *  2.2- send "reset" command to each docked mic
 *  2.3- read the IPUI of each docked mic
 * 3- Update mic:
 *  for each docked mic, set the RFPI, key and mask of its base
 * 4- Update base:
 *  4.1- write the IPUI, key and subscription of each docked mic
 *  4.2- send "reboot"
 *
 */
public class AutoPair extends PluginTool implements ToolInterface {
  /**
   * Root logger for memory read errors; progress lines go to MacroManager's logger instead.
   */
  static Logger theLogger = Logger.getRootLogger();

  /**
   * Docking-station link used only by the mic tasks; base traffic goes through chat, so a mic
   * thread and a base thread can run side by side.
   */
  private DockingStation ds;
  private Chat chat;

  /**
   * Leaves every field unset; start() relies on the three-argument constructor.
   */
  public AutoPair() {
  }

  /**
   * Must be followed by start(), which restores the command spacing changed here.
   */
  public AutoPair(BoxPanel boxPanel, DockingStation dockingStation, JLabel msg) {
    messages = new ArrayList<String>();

    // save the old delay and set a new one
    chat = boxPanel.getBox().getChat();
    CurrentDelayBetweenCommands = chat.getDelayBetweenCommands();
    chat.setDelayBetweenCommands(1000);

    ds = dockingStation;
    this.msg = msg;
    conf = boxPanel.getConfigPanel();
    nbChannel = conf.getNbChannels();
    // One 16-byte key per channel: mic n (1-based) and the base slot for dsmic[n-1] both read row
    // keys[n-1], so the two sides get the same key.
    keys = new byte[nbChannel][16];
    // generate a set of key per mic
    SecureRandom random = new SecureRandom();
    for (int c = 0; c < nbChannel; c++) {
      for (int i = 0; i < 16; i++) {
        keys[c][i] = (byte) random.nextInt(0xff);
      }
    }
    abort = false;
  }

  /**
   * Blocks the calling thread in waitThreads() twice: the two read tasks run concurrently, then
   * the two write tasks.
   */
  public void start() {
    boolean noPopup = NextGenView.noPopup;
    // With noPopup forced on, the tasks' error handlers skip their dialogs and only record
    // messages, which are shown together in one OkDialog below if popups were originally allowed.
    NextGenView.noPopup = true;
    msg.setText("Express Pair running");
    // Sized for eight mic slots, four bases of two; dsmic entries stay null for empty slots.
    basemic = new IPUI[8];
    dsmic = new IPUI[8];
    ds.setModeNormal();
    msg.setText("Getting mic config");
    getMicConfig();
    msg.setText("Getting base config");
    getBaseConfig();
    // Both config threads must finish first, since setMicTask needs rfpi and mask and setBaseTask
    // needs dsmic and basemic; the join also makes the abort value written by the base thread
    // visible here.
    waitThreads();
    // abort is set only by getBaseConfigTask, on a bad ID, an unparsable reply or a mismatched
    // mask; then nothing is written.
    if (!abort) {
      msg.setText("Setting mic");
      setMic();
      msg.setText("Setting base");
      setBase();
      waitThreads();
    } else {
      // restore the delay that setBaseTask would have restored
      chat.setDelay(delay);
    }
    if (!noPopup) {
      JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
      OkDialog okDialog = new OkDialog(mainFrame, true);
      for (String s : messages) {
        okDialog.appendMessage(s);
        okDialog.appendMessage("\n");
      }
      // nbMic is the count of docked slots that setMicTask programmed.
      okDialog.appendMessage(String.format("Express paired %d microphones", nbMic));
      okDialog.setTitle("Express Pair");
      NextGenApp.getApplication().show(okDialog);
    }
    msg.setText("Rebooting...");
    msg.setText("Express Pair Complete");
    // restore the changed values
    chat.setDelayBetweenCommands(CurrentDelayBetweenCommands);
    NextGenView.noPopup = noPopup;
  }

  private class setMicTask implements Runnable {
    /**
     * k arrives as the 1-based mic number and is lowered to index keys; each half goes out as one
     * "we" command of eight bytes, e.g. offset 0x25 puts bytes 0-7 at 0x25 and bytes 8-15 at 0x2D.
     */
    private void writeKey(int offset, int k) {
      k--;
      // the key is written in two halves of 8 bytes
      Util.Sleep(1000); // arbitrary
      String r = String.format("we 0x%02x", offset);
      for (int i = 0; i < 8; i++) {
        r += String.format(" 0x%x", keys[k][i]);
      }
      ds.sendCommand(r);
      Util.Sleep(1000); // arbitrary
      r = String.format("we 0x%02x", offset + 8);
      for (int i = 8; i < 16; i++) {
        r += String.format(" 0x%x", keys[k][i]);
      }
      ds.sendCommand(r);
      Util.Sleep(1000); // arbitrary
    }

    /**
     * n is the 1-based docked slot; selecting it first makes the following commands address that
     * mic.
     */
    private void setMic(int n, RFPI rfpi) {
      ds.setSelectedMic(n);
      ds.sendCommand("set_subs 0");
      // set rfpi
      String r = "we 0x20 " + rfpi.getHexByte();
      // RFPI goes at 0x20; the key is written right after it at 0x25.
      ds.sendCommand(r);

      // set key
      writeKey(0x25, n);

      // set mask
      if (!ds.getMask(n).equal(mask)) {
        // Sent only when this mic's mask differs from the one checkMask proved common to all
        // bases.
        ds.sendCommand("mask " + mask.toString());
      }
    }

    public void run() {
      boolean on = true;
      // Reset so the count covers only this run.
      nbMic = 0;

      for (int m = 0; m < nbChannel; m++) {
        synchronized (lock) {
          if (abort) {
            break;
          }
        }
        // The red LED toggles once per slot as visible progress and is switched off after the
        // loop.
        ds.setRedLED(on);
        on = !on;
        if (dsmic[m] != null) {
          nbMic++;
          // Slots pair with bases two by two: m=0 and m=1 use rfpi[0] (bb1), m=2 and m=3 use
          // rfpi[1] (bb2), so m/2 is the zero-based base index.
          setMic(m + 1, rfpi[m / 2]);
        } else {
          messages.add(String.format("No mic found in slot %d", m + 1));
        }
      }
      ds.setRedLED(false);
      Util.Sleep(100);
      // Returns the dock to normal mode after getMicConfigTask put it in programming mode.
      ds.setModeNormal();
    }
  }

  /**
   * Runs on t1 in parallel with setBase() on t2; start() joins both.
   */
  private void setMic() {
    t1 = new Thread(new setMicTask());
    t1.start();
  }

  private class setBaseTask implements Runnable {
    /**
     * Each baseband owns a 128-byte window in base memory, e.g. bb=2, offset 63 gives 128+63 =
     * 191.
     */
    private int BBaddr2AVRaddr(int bb, int offset) {
      return 128 * (bb - 1) + offset;
    }

    /**
     * Writes the 11-byte parameter package in one command, e.g. offset bbOffset(1)+21 = 0x35
     * yields "we 0x0035 0x08 0x00 ...".
     */
    private void setSubscription(int offset) {
      // Set the standard Parameter Package values
      int Default_PP[] = {
        0x08,
        0x00,
        0x25,
        0x15,
        0x30,
        0x03,
        0x10,
        0x02,
        0x00,
        0x02,
        0xC3
      };

      String r = String.format("we 0x%04x", offset);
      for (int i = 0; i < Default_PP.length; i++) {
        r += String.format(" 0x%02x", Default_PP[i]);
      }
      chat.sendCommand(r);
      Util.Sleep(2000);// arbitrary
    }

    /**
     * Unlike the mic version, k is already zero-based here and each byte is padded to two digits.
     */
    private void writeKey(int offset, int k) {
      String r = String.format("we 0x%04x", offset);
      for (int i = 0; i < 8; i++) {
        r += String.format(" 0x%02x", keys[k][i]);
      }
      chat.sendCommand(r);
      Util.Sleep(2000);// arbitrary
      r = String.format("we 0x%04x", offset + 8);
      for (int i = 8; i < 16; i++) {
        r += String.format(" 0x%02x", keys[k][i]);
      }
      chat.sendCommand(r);
      Util.Sleep(2000);// arbitrary
    }

    /**
     * Equals BBaddr2AVRaddr(bb, 0x20); each subscription then takes 32 bytes: IPUI at +0, key at
     * +5 up to +20, parameters at +21 up to +31.
     */
    private int bbOffset(int bb) {
      return 0x20 + 2 * 64 * (bb - 1);
    }

    /**
     * Zeroes the final byte of a subscription's 32-byte block, offset 63 for subscription 0 (block
     * 32-63) and 95 for subscription 1 (block 64-95), the byte that otherwise holds the 0xC3
     * ending the parameter package.
     */
    private void deleteSubscription(int bb, int sub) {
      int addr;
      if (sub == 0) {
        addr = BBaddr2AVRaddr(bb, 63);
      } else {
        addr = BBaddr2AVRaddr(bb, 95);
      }
      chat.sendCommand(String.format("we 0x%04x 0", addr));
    }

    /**
     * m walks the docked slots two per base: base bb takes dsmic[2(bb-1)] into subscription 0 and
     * dsmic[2(bb-1)+1] into subscription 1; a base slot whose mic is not docked keeps its old
     * contents.
     */
    public void run() {
      int m = 0;
      for (int bb = 1; bb <= nbChannel / 2; bb++) {
        // Writes bb-1 to the last byte of this base's window before anything else for that base.
        chat.sendCommand(String.format("we 0x%04x %d",
          BBaddr2AVRaddr(bb, 127), bb - 1));
        synchronized (lock) {
          if (abort) {
            break;
          }
        }

        if (dsmic[m] != null) {
          chat.sendCommand("lcd Setting mic " + (m + 1));
          // If the mic going into subscription 0 is already stored in subscription 1 of this base,
          // that entry is cleared so the same IPUI is not subscribed twice.
          if (dsmic[m].equals(basemic[m + 1])) {
            MacroManager.theLogger.info(String.format("Deleting subscription for bb%d(1)", bb));
            deleteSubscription(bb, 1);
          }
          chat.sendCommand(String.format("we 0x%04x %s", bbOffset(bb), dsmic[m].getHexByte()));
          writeKey(bbOffset(bb) + 5, m);
          setSubscription(bbOffset(bb) + 21);
        }
        m++;
        if (dsmic[m] != null) {
          chat.sendCommand("lcd Setting mic " + (m + 1));
          // Runs only when subscription 0 is not being rewritten; otherwise that entry is
          // overwritten with the other docked mic anyway.
          if (dsmic[m - 1] == null &&
            dsmic[m].equals(basemic[m - 1])) {
            MacroManager.theLogger.info(String.format("Deleting subscription for bb%d(0)", bb));
            deleteSubscription(bb, 0);
          }
          // Same layout as subscription 0 shifted by 32: IPUI at +32, key at +37, parameters at
          // +53.
          chat.sendCommand(String.format("we 0x%04x %s", bbOffset(bb) + 32, dsmic[m].getHexByte()));
          writeKey(bbOffset(bb) + 37, m);
          setSubscription(bbOffset(bb) + 53);
        }
        m++;
        Util.Sleep(500);
      }
      // Sent once after every base has been written; the saved delay is restored just after.
      chat.sendCommand("reboot");
      // restore the original delay
      chat.setDelay(delay);
    }
  }

  /**
   * Reuses t2, which now holds the finished config thread.
   */
  private void setBase() {
    t2 = new Thread(new setBaseTask());
    t2.start();
  }

  /**
   * Thrown by checkMask and caught in run(); as a plain Throwable it is handled only by that
   * explicit catch.
   */
  private class IncorrectMask extends Throwable {
    private String firstMask;
    private String mask;
    private int bb;

    public IncorrectMask(String mask, int bb) {
      this.mask = mask;
      this.bb = bb;
      firstMask = null;
    }

    public IncorrectMask(String firstMask, String mask, int bb) {
      this.mask = mask;
      this.firstMask = firstMask;
      this.bb = bb;
    }

    public String getMask() {
      return mask;
    }

    public String toString() {
      if (firstMask != null) {
        return String.format("Incorrect mask: %s for bb%d. Expected: %s", mask, bb, firstMask);
      } else {
        return String.format("Incorrect mask: %s for bb%d", mask, bb);
      }
    }
  }

  private class getBaseConfigTask implements Runnable {
    private Mask firstMask;

    /**
     * Base 1 must be checked first, since it sets firstMask and every later base is compared with
     * it; a mismatch and an unparsable mask both set abort before throwing.
     */
    private Mask checkMask(String mask, int bb) throws IncorrectMask {
      try {
        Mask m = new Mask(mask);

        // save the 1st mask
        if (bb == 1) {
          firstMask = m;
        } else if (!firstMask.equal(m)) {
          synchronized (lock) {
            abort = true;
          }

          throw new IncorrectMask(firstMask.toString(), m.toString(), bb);
        }

        return m;
      } catch (BadMask_Exception ex) {
        synchronized (lock) {
          abort = true;
        }
        throw new IncorrectMask(mask, bb);
      }
    }

    /**
     * Tries show_nvram twice, waiting 1.5 s for output and 500 ms before the retry; if both fail,
     * the error is logged and the base's basemic entries may stay null.
     */
    private void getBaseMic(int bb) {
      int max = 2;
      for (int i = 0; i < max; i++) {
        try {
          // read both subscriptions from nvram
          chat.clearOutput();
          chat.sendCommand(String.format("bb%d show_nvram", bb));
          Util.Sleep(1500); // arbitrary
          BasebandMemoryReader bmr = new BasebandMemoryReader(chat.getResult(), BasebandMemoryReader.MODE_STRING);
          String s0 = bmr.getSubscription1();
          String s1 = bmr.getSubscription2();

          // Subscriptions 0 and 1 of base bb land at 2(bb-1) and 2(bb-1)+1, the same indexing as
          // dsmic, e.g. bb=3 fills indices 4 and 5.
          basemic[2 * (bb - 1)] = new IPUI(s0);
          basemic[2 * (bb - 1) + 1] = new IPUI(s1);
          break;
        } catch (Throwable ex) {
          if (i == (max - 1)) {
            theLogger.error("Cannot read memory", ex);
          } else {
            Util.Sleep(500);
          }
        }
      }

      // Logged positions are 1-based slot numbers.
      MacroManager.theLogger.info(String.format("[Base] Found %s at %d",
        basemic[2 * (bb - 1)],
        2 * (bb - 1) + 1));
      MacroManager.theLogger.info(String.format("[Base] Found %s at %d",
        basemic[2 * (bb - 1) + 1],
        2 * (bb - 1) + 1 + 1));

    }

    public void run() {
      try {
        // save the old delay and set a new one
        delay = chat.getDelay();
        // One second between commands while stopping bases, then 500 ms for the config reads.
        chat.setDelay(1000);
        // stop all base
        for (int bb = 1; bb <= nbChannel / 2; bb++) {
          chat.sendCommand(String.format("bb%d stop", bb));
        }

        // reduce the delay   
        chat.setDelay(500);

        for (int bb = 1; bb <= nbChannel / 2; bb++) {
          // get config information (RFPI, mask)
          int trial = 0;
          chat.clearOutput();

          chat.sendCommand(String.format("bb%d config", bb));

          String response;
          int i1;
          // a missing RFPI after the last trial ends up as an internal error
          do {
            // Polls at most twice, a second apart; if "RFPI = " never appears, i1 stays -1 and the
            // substring below throws StringIndexOutOfBoundsException, handled as an internal
            // error.
            Util.Sleep(1000); // arbitrary
            response = chat.getResult();
            MacroManager.theLogger.info("config response: " + response);
            i1 = response.indexOf("RFPI = ");
          } while (i1 < 0 && ++trial < 2);
          // get the base RFPI
          MacroManager.theLogger.info("Found base: " + response.substring(i1));
          // Takes the 10 characters after the 7-character label, e.g. label at index 40 gives
          // characters 47 to 56.
          rfpi[bb - 1] = new RFPI(response.substring(i1 + 7, i1 + 7 + 10));
          i1 = response.indexOf("Carriers = ");
          // Takes the 8 characters after the 11-character label; the field ends holding the last
          // base's mask, which checkMask has proved equal to base 1's.
          mask = checkMask(response.substring(i1 + 11, i1 + 11 + 8), bb);
        }

        // read the mics subscribed to each base
        for (int bb = 1; bb <= nbChannel / 2; bb++) {
          // Reached only when every base passed the RFPI and mask checks; any exception above
          // skips it.
          getBaseMic(bb);
        }

      } catch (StringIndexOutOfBoundsException si) {
        // Each handler records its message for the summary, sets abort and shows a dialog only
        // when popups are on, which start() turns off for the run.
        messages.add("Internal error: " + si);
        synchronized (lock) {
          abort = true;
        }
        if (!NextGenView.noPopup) {
          JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
          JOptionPane.showMessageDialog(mainFrame,
            "Internal error: " + si,
            "Express Pair", JOptionPane.ERROR_MESSAGE);
        }
      } catch (BadDectID_Exception ex) {
        messages.add("Bad Dect ID: " + ex);
        synchronized (lock) {
          abort = true;
        }
        if (!NextGenView.noPopup) {
          JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
          JOptionPane.showMessageDialog(mainFrame,
            "Bad Dect ID: " + ex,
            "Express Pair", JOptionPane.ERROR_MESSAGE);
        }
      } catch (IncorrectMask ex) {
        messages.add("Bad mask: " + ex);
        synchronized (lock) {
          abort = true;
        }
        if (!NextGenView.noPopup) {
          JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
          JOptionPane.showMessageDialog(mainFrame,
            "Mask error: " + ex,
            "Express Pair", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  private void getBaseConfig() {
    t2 = new Thread(new getBaseConfigTask());
    t2.start();
  }

  private class getMicConfigTask implements Runnable {
    public void run() {
      Util.Sleep(2000); // arbitrary
      // The reader is stopped while mics are reset in programming mode and restarted before
      // readConfig is called.
      ds.stopReader();
      ds.setModeProgramming();

      // reset each mic
      for (int m = 1; m <= ds.getNbMic(); m++) {
        try {
          ds.reset(m);
        } catch (IOException ex) {
          MacroManager.theLogger.error(String.format("Cannot reset mic %d: ", m), ex);
        } catch (NoMICException ex) {
          // An empty slot is only reported on the status label; its dsmic entry stays null.
          msg.setText(String.format("No mic in slot %d", m));
        }
      }
      // start dock reader
      ds.startReader();
      ds.readConfig(true);

      for (int m = 1; m <= ds.getNbMic(); m++) {
        // get the IPUI of each docked mic
        IPUI ip;
        // Slot m goes to dsmic[m-1]; slots without an IPUI stay null and both write tasks skip
        // them.
        if ((ip = ds.getIPUI(m)) != null) {
          dsmic[m - 1] = ip;
          MacroManager.theLogger.info(String.format("[Mic %d] Found %s", m, dsmic[m - 1]));
          msg.setText(String.format("Found mic %d: %s", m, dsmic[m - 1]));
        }
      }
    }
  }

  private void getMicConfig() {
    t1 = new Thread(new getMicConfigTask());
    t1.start();
  }

  /**
   * Joins t1 then t2; an interrupt is caught and the wait moves on to the next thread.
   */
  private void waitThreads() {
    try {
      t1.join();
    } catch (InterruptedException ex) {
    }
    try {
      t2.join();
    } catch (InterruptedException ex) {
    }
  }
  
  // RFPI
  private RFPI rfpi[] = new RFPI[4];

  /**
   * Carrier mask common to all bases, set by getBaseConfigTask and read by setMicTask.
   */
  private Mask mask;
  // IPUI are ordered by subscription
  private IPUI basemic[];
  private IPUI dsmic[];
  /**
   * Saved by getBaseConfigTask; restored by setBaseTask, or by start() on abort.
   */
  private int delay; // stored delay during the configuration process
  /**
   * t1 carries the docking-station tasks, t2 the base tasks.
   */
  private Thread t1;
  private Thread t2;
  private JLabel msg;
  private Config conf;
  /**
   * Mic slot count from the config panel; the base loops run nbChannel/2 times.
   */
  private int nbChannel;
  private int nbMic;
  private ArrayList<String> messages;
  private boolean abort;
  /**
   * Saved in the constructor and restored at the end of start().
   */
  private int CurrentDelayBetweenCommands;

  public JMenuItem getMenu() {
    return jmi;
  }

  public void setMenu(JMenuItem jmi) {
    this.jmi = jmi;
    // The item starts disabled; nothing in this class enables it again.
    this.jmi.setEnabled(false);
  }

  public void setAccelerator() {
    jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
  }

  public void setName() {
    jmi.setText("Express Pair");
  }

  /**
   * Menu clicks do nothing here; work starts only through start().
   */
  public void actionPerformed(ActionEvent e) {
  }
  /**
   * Guards abort, which is set on the base config thread and read by the write tasks.
   */
  private final Object lock = new Object();

  private byte[][] keys;
}
