/*
 * Provides a Swing panel for operating a docking station that holds up to eight mics: picking the
 * active mic, typing commands to it, resetting the mics, switching to charge mode and programming
 * new firmware. Radio buttons feed the selected slot number to the DockingStation, and text typed
 * into the input field reaches the station through a ChatInputProcessor that calls back into
 * sendCommand. Firmware programming and resets run as application-framework Tasks. They stop the
 * station's reader and switch it to programming mode, work slot by slot, then restart the reader.
 * The panel and its DockingStation are linked both ways when the panel is built.
 */
package com.velnevo.opal;

import com.ftdichip.ftd2xx.FTD2xxException;
import com.velnevo.Sitel;
import com.velnevo.Util;
import com.velnevo.chat.ChatInputProcessor;
import com.velnevo.chat.ChatInputSender;
import com.velnevo.config.Param;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.firmware.Version;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.OkDialog;
import com.velnevo.opal.mic.DockingStation;
import com.velnevo.usb.NoMICException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

public class DockingStationPanel extends JPanel implements ItemListener,
        ChatInputSender {

    /**
     * Shared by every instance, and messages are logged under the DockingStation category rather
     * than this panel's class.
     */
    static Logger theLogger = Logger.getLogger(DockingStation.class);
    private JTextField Input;
    private JRadioButton Mic1;
    private JRadioButton Mic2;
    private JRadioButton Mic3;
    private JRadioButton Mic4;
    private JRadioButton Mic5;
    private JRadioButton Mic6;
    private JRadioButton Mic7;
    private JRadioButton Mic8;
    private ButtonGroup buttonGroup1;
    private JButton jChargeModeButton;
    private JButton jFlashBootButton;
    private JPanel jPanelMicSel;
    private JScrollPane jScrollPane1;
    /**
     * Public and read-only to the user; the constructor hands this panel to the DockingStation, so
     * outside code can reach this area through it.
     */
    public JTextArea jTextArea1;
    private JButton jUpgradeButton;
    /**
     * The station this panel drives; every button, radio selection and typed command ends up as a
     * call on it.
     */
    private DockingStation d;
    /**
     * Alias for this panel, so the inner task classes can pass it to the station and return it as
     * their result.
     */
    private DockingStationPanel dsp;
    /**
     * Holds the eight mic buttons in Mic1..Mic8 order, so selection can be enabled or disabled as
     * a block.
     */
    public JRadioButton[] allMicButton;
    // Use ChatInputProcessor rather than extend it because 
    // we already extend JPanel
    private ChatInputProcessor cip;

    /**
     * initComponents must run first, because the ChatInputProcessor needs the Input field to exist
     * and the mic buttons are referenced right after.
     */
    public DockingStationPanel(DockingStation d) {
        initComponents();
        this.cip = new ChatInputProcessor(this.Input);
        this.cip.addSender(this);
        this.d = d;
        this.dsp = this;
        // Registers this panel with the station before any mic is selected.
        d.connectToStationPanel(dsp);
        jTextArea1.setEditable(false);
        allMicButton = new JRadioButton[]{Mic1, Mic2, Mic3, Mic4, Mic5, Mic6,
                    Mic7, Mic8};
        // For a 4-mic station only Mic2, Mic3, Mic5 and Mic8 stay usable, relabelled 1 to 4.
        // Because itemStateChanged takes the channel from the label text, clicking Mic5 selects
        // channel 1 and Mic8 selects channel 4, not their field numbers.
        if (d.getNbMic() == 4) {
            Mic1.setEnabled(false);
            Mic4.setEnabled(false);
            Mic6.setEnabled(false);
            Mic7.setEnabled(false);
            Mic1.setText("");
            Mic4.setText("");
            Mic6.setText("");
            Mic7.setText("");
            Mic5.setText("1");
            Mic2.setText("2");
            Mic3.setText("3");
            Mic8.setText("4");
            Mic5.setSelected(true);
        } else {
            Mic1.setSelected(true);
        }
        // Listeners are attached only after the default button is selected, so that initial
        // selection does not trigger a setSelectedMic call on the station; the group then keeps
        // exactly one mic selected.
        for (JRadioButton b : allMicButton) {
            b.addItemListener(this);
            buttonGroup1.add(b);
        }
    }

    public DockingStation getDockingStation() {
        return this.d;
    }

    public void close() {
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        jUpgradeButton = new JButton();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        Input = new JTextField();
        jFlashBootButton = new JButton();
        jPanelMicSel = new JPanel();
        Mic1 = new JRadioButton();
        Mic2 = new JRadioButton();
        Mic3 = new JRadioButton();
        Mic4 = new JRadioButton();
        Mic5 = new JRadioButton();
        Mic6 = new JRadioButton();
        Mic7 = new JRadioButton();
        Mic8 = new JRadioButton();
        jChargeModeButton = new JButton();

        setName("Form"); // NOI18N

        // The action map binds buttons to this class's @Action methods by name, so renaming
        // programMICs, bootMic or gotoChargeMode breaks the binding.
        ActionMap actionMap = Application.getInstance(NextGenApp.class).getContext().getActionMap(DockingStationPanel.class, this);
        jUpgradeButton.setAction(actionMap.get("programMICs")); // NOI18N
        ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(DockingStationPanel.class);
        jUpgradeButton.setText(resourceMap.getString("jUpgradeButton.text")); // NOI18N
        jUpgradeButton.setName("jUpgradeButton"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        Input.setText(resourceMap.getString("Input.text")); // NOI18N
        Input.setName("Input"); // NOI18N
        Input.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                InputActionPerformed(evt);
            }
        });

        jFlashBootButton.setAction(actionMap.get("bootMic")); // NOI18N
        jFlashBootButton.setText(resourceMap.getString("jFlashBootButton.text")); // NOI18N
        jFlashBootButton.setName("jFlashBootButton"); // NOI18N

        jPanelMicSel.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("jPanelMicSel.border.title"))); // NOI18N
        jPanelMicSel.setName("jPanelMicSel"); // NOI18N

        Mic1.setText(resourceMap.getString("Mic1.text")); // NOI18N
        Mic1.setName("Mic1"); // NOI18N

        Mic2.setText(resourceMap.getString("Mic2.text")); // NOI18N
        Mic2.setName("Mic2"); // NOI18N

        Mic3.setText(resourceMap.getString("Mic3.text")); // NOI18N
        Mic3.setName("Mic3"); // NOI18N

        Mic4.setText(resourceMap.getString("Mic4.text")); // NOI18N
        Mic4.setName("Mic4"); // NOI18N

        Mic5.setText(resourceMap.getString("Mic5.text")); // NOI18N
        Mic5.setName("Mic5"); // NOI18N

        Mic6.setText(resourceMap.getString("Mic6.text")); // NOI18N
        Mic6.setName("Mic6"); // NOI18N

        Mic7.setText(resourceMap.getString("Mic7.text")); // NOI18N
        Mic7.setName("Mic7"); // NOI18N

        Mic8.setText(resourceMap.getString("Mic8.text")); // NOI18N
        Mic8.setName("Mic8"); // NOI18N

        GroupLayout jPanelMicSelLayout = new GroupLayout(jPanelMicSel);
        jPanelMicSel.setLayout(jPanelMicSelLayout);
        // Two rows of four buttons: Mic5 to Mic8 on the bottom row and Mic1 to Mic4 on the top
        // row, as the vertical group shows.
        jPanelMicSelLayout.setHorizontalGroup(
                jPanelMicSelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(jPanelMicSelLayout.createSequentialGroup().addComponent(Mic5).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(Mic6).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(Mic7).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(Mic8)).
                addGroup(jPanelMicSelLayout.createSequentialGroup().addComponent(Mic1).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(Mic2).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(Mic3).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(Mic4)));
        jPanelMicSelLayout.setVerticalGroup(
                jPanelMicSelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(GroupLayout.Alignment.TRAILING, jPanelMicSelLayout.createSequentialGroup().
                addGroup(jPanelMicSelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(Mic1).addComponent(Mic3).addComponent(Mic4).addComponent(Mic2)).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addGroup(jPanelMicSelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(Mic5).addComponent(Mic6).addComponent(Mic7).addComponent(Mic8))));

        jChargeModeButton.setAction(actionMap.get("gotoChargeMode")); // NOI18N
        jChargeModeButton.setText(resourceMap.getString("jChargeModeButton.text")); // NOI18N
        jChargeModeButton.setName("jChargeModeButton"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // In GroupLayout sizes, -1 is DEFAULT_SIZE, -2 is PREFERRED_SIZE and 32767 is
        // Short.MAX_VALUE. So the text area and input field stretch horizontally from a preferred
        // width of 532, and the upgrade button is fixed at 119.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().
                addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).
                addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, -1, 532, 32767).
                addComponent(Input, GroupLayout.Alignment.LEADING, -1, 532, 32767).
                addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup().
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(layout.createSequentialGroup().addComponent(jPanelMicSel, -2, -1, -2).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 188, 32767)).
                addComponent(jChargeModeButton, GroupLayout.Alignment.TRAILING)).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jFlashBootButton).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jUpgradeButton,
                -2, 119, -2))).addContainerGap()));
        // Buttons sit on the top row, then the mic selector after a fixed 20-pixel gap, then the
        // log area, which takes the spare height from a preferred 288, and finally the input
        // field.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(layout.createSequentialGroup().
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(jChargeModeButton).addComponent(jUpgradeButton).
                addComponent(jFlashBootButton)).addGap(20, 20, 20).
                addComponent(jPanelMicSel, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addComponent(jScrollPane1, -1, 288, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
                addComponent(Input, -2, -1, -2).addContainerGap()));
    }// </editor-fold>

    /**
     * Fired when Enter is pressed in the input field; the processor was given this panel as its
     * sender, which is where sendCommand comes in.
     */
    private void InputActionPerformed(ActionEvent evt) {
        cip.processInput();
    }

    @org.jdesktop.application.Action
    public void initDockingStation() {
        // A failed device init is only logged; nothing is shown to the user and the panel stays as
        // it was.
        try {
            this.d.initDevice();
        } catch (FTD2xxException ex) {
            theLogger.error("initDockingStation " + ex);
        }
    }

    @org.jdesktop.application.Action
    public Task programMICs() {
        // Returning a Task from an @Action lets the application framework run it in the background
        // after the button is clicked.
        return new ProgramMICsTask(org.jdesktop.application.Application.getInstance(
                NextGenApp.class));
    }

    private class ProgramMICsTask extends org.jdesktop.application.Task<Object, Void> {

        private FirmwareBundle fb;

        /**
         * Runs when the task is created, before any background work: it shows the firmware form
         * and reads its return status right after show. On cancel fb stays null, doInBackground
         * does nothing, and succeeded re-enables buttons that were never disabled.
         */
        ProgramMICsTask(org.jdesktop.application.Application app) {
            super(app);
            JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
            FirmwareUpdateForm f = new FirmwareUpdateForm(mainFrame, true, Param.UPDATE_MICS);
            f.setLocationRelativeTo(mainFrame);
            NextGenApp.getApplication().show(f);
            if (f.getReturnStatus() == FirmwareUpdateForm.RET_OK) {
                enableMicSelection(false);
                fb = f.getSelectedFirmwareBundle();
            } else {
                fb = null;
            }
        }

        @Override
        protected Object doInBackground() {
            // processors other than the 14480 need firmware 2.6.0 or higher
            Version minVersion = new Version(2, 6, 0);
            // The bundle's name is parsed as its version. fbVersion is null only when fb is null,
            // and it is used only inside the fb check below.
            Version fbVersion = fb != null ? new Version(fb.getName()) : null;
            if (fb != null) {
                // The reader is stopped before switching to programming mode and restarted only
                // after every slot has been tried.
                d.stopReader();
                d.setModeProgramming();
                for (int mic = 1; mic <= d.getNbMic(); mic++) {
                    setMessage("Downloading loader to mic " + mic);
                    // Each mic takes two progress steps, loader then firmware, across 0 to 2n-1.
                    // With 8 mics, mic 1 reports 0 then 1 and mic 8 reports 14 then 15.
                    setProgress((mic - 1) * 2, 0, 2 * d.getNbMic() - 1);
                    Sitel.Processor p;
                    try {
                        theLogger.debug(String.format("Downloading bootloader for mic " + mic));
                        p = d.loadBootLoader(mic);

                        // A processor other than Sitel_14480 is skipped when the bundle is older
                        // than 2.6.0. For example, bundle 2.5.9 is refused for such a mic, with a
                        // dialog and a log entry, and the loop moves to the next slot.
                        if (p != Sitel.Processor.Sitel_14480 && fbVersion.lessThan(minVersion)) {
                            JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
                            OkDialog CannotUpdate = new OkDialog(mainFrame, true);
                            CannotUpdate.setHTMLMode();
                            CannotUpdate.setTitle("Firmware update");
                            String s = String.format("Cannot update mic %d with firmware %s", mic, fbVersion.toString());
                            CannotUpdate.setRTFMessage(s);
                            NextGenApp.getApplication().show(CannotUpdate);
                            theLogger.debug(String.format("Cannot program MIC %d with %s", mic, fbVersion.toString()));
                            continue;
                        } else {
                            theLogger.debug(String.format("Programming MIC (%s)", p.toString()));
                        }
                    } catch (IOException ex) {
                        theLogger.error("Cannot reset mic " + mic);
                        continue;
                    } catch (NoMICException ex) {
                        theLogger.debug("No mic in slot " + mic);
                        continue;
                    }
                    // The firmware image is chosen by the processor type the boot loader reported
                    // for this slot.
                    String s = FirmwareBundle.getMicFirmware(p);
                    theLogger.debug("Downloading " + s);
                    setMessage("Downloading firmware to mic " + mic);
                    setProgress((mic - 1) * 2 + 1, 0, 2 * d.getNbMic() - 1);
                    theLogger.debug(String.format("Downloading firmware %s for mic %d", s, mic));
                    d.updateFirmware(mic, fb, s);
                    theLogger.debug(String.format("Done"));
                }
                d.startReader();
                // The script is read once from the bundle and replayed on every mic that is
                // present.
                fb.readScript("miccmd.txt");
                // Second pass, after the reader restarts: each present mic is selected in turn,
                // told the new version, then sent each script line in order. Progress here runs 0
                // to n-1, one step per slot.
                for (int mic = 1; mic <= d.getNbMic(); mic++) {
                    if (d.hasMic(mic)) {
                        setProgress(mic - 1, 0, d.getNbMic() - 1);
                        setMessage("Configuring mic " + mic);
                        d.setSelectedMic(mic);
                        d.sendCommand("version " + fbVersion.toString());
                        if (fb.hasScript()) {
                            for (String s : fb.getScript()) {
                                d.sendCommand(s);
                            }

                        }
                    }
                }
            }
            // The panel is returned as the task result; succeeded ignores it.
            return dsp;
        }

        @Override
        protected void succeeded(Object result) {
            // Re-enables the mic buttons that the constructor disabled when the user confirmed the
            // firmware form.
            enableMicSelection(true);
        }
    }

    /**
     * Called on both selection and deselection of each button; only the newly selected Mic button
     * acts. The channel comes from its visible label, not its name, so the 4-mic relabelling
     * decides the channel.
     */
    synchronized public void itemStateChanged(ItemEvent e) {
        Object o = e.getSource();
        if (o instanceof JRadioButton) {
            JRadioButton jrb = (JRadioButton) o;
            if (jrb.getName().startsWith("Mic") && jrb.isSelected()) {
                int channel = Util.getChannel(jrb.getText());
                d.setSelectedMic(channel);
            }
        }
    }

    /**
     * Enables or disables all eight buttons alike, whatever the station's mic count.
     */
    public void enableMicSelection(boolean enabled) {
        for (JRadioButton mic : allMicButton) {
            mic.setEnabled(enabled);
        }

    }

    @org.jdesktop.application.Action
    public Task bootMic() {
        // Runs in the background like programMICs, but without asking for a firmware bundle first.
        return new BootMicTask(org.jdesktop.application.Application.getInstance(
                NextGenApp.class));
    }

    private class BootMicTask extends org.jdesktop.application.Task<Object, Void> {

        BootMicTask(org.jdesktop.application.Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
            try {
                d.stopReader();
                d.setModeProgramming();
                // Only the selector panel itself is toggled here; the mic buttons inside keep
                // their own enabled state.
                jPanelMicSel.setEnabled(false);
                for (int mic = 1; mic <= d.getNbMic(); mic++) {
                    setMessage("Downloading boot loader to mic " + mic);
                    // Progress runs from 1 to n here, one step per slot; for example, slot 3 of 8
                    // reports 3 within 1..8.
                    setProgress(mic, 1, d.getNbMic());
                    try {
                        // A slot with no mic is silently skipped, and a reset IOException is
                        // logged, but the loop always continues through every slot.
                        d.reset(mic);
                    } catch (IOException ex) {
                        theLogger.error("Cannot reset", ex);
                    } catch (NoMICException ex) {
                        // We don't care if there is no mic in the current slot
                        // There are not necessarily 8 mics.
                    }
                }
                jPanelMicSel.setEnabled(true);
                // After the resets mic 1 is selected on the station. The radio buttons are not
                // updated, so the selected button may no longer match the station.
                d.setSelectedMic(1);
                d.startReader();

            } catch (Throwable ex) {
                theLogger.error("Unexpected exception", ex);
            }
            return null;
        }

        @Override
        protected void succeeded(Object result) {
        }
    }

    @org.jdesktop.application.Action
    public void gotoChargeMode() {
        try {
            jChargeModeButton.setEnabled(false);
            d.setModeNormal();
            jChargeModeButton.setEnabled(true);
        } catch (Throwable ex) {
            theLogger.error("Unexpected error", ex);
            jChargeModeButton.setEnabled(true);
        }
    }

    /**
     * Implements ChatInputSender: every typed command is passed unchanged to the station, which
     * sends it to the currently selected mic.
     */
    public void sendCommand(String s) {
        d.sendCommand(s);
    }
}
