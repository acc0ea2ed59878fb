package com.velnevo.opal;

import com.velnevo.config.Param;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.network.BoxFinder;
import com.velnevo.nextgen.FirmwareManager;
import com.velnevo.nextgen.MultipleUpdater;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.ui.OkCancelButtons;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Picks a firmware bundle of the firmware folder and what to update with it: the selected boxes'
 * base (update mode bit 1) and/or the docked mics (bit 2), each only when the caller offers it.
 * After Cancel there is no bundle, no updater and the update mode is 0.
 */
public class FirmwareUpdateForm extends JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;
    private final JComboBox<String> bundles = new JComboBox<String>();
    private final JCheckBox base;
    private final JCheckBox mics;

    public FirmwareUpdateForm(Frame parent, boolean modal, int updateMode) {
        super(parent, modal);
        ResourceMap r = Application.getInstance(NextGenApp.class).getContext().getResourceMap(FirmwareUpdateForm.class);
        setTitle(r.getString("Form.title"));
        setName("Form");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        FirmwareManager fm = NextGenView.theFirmwareManager;
        for (int i = 0; i < fm.getNumber(); i++) {
            bundles.addItem(fm.getAt(i).getName());
        }
        bundles.setSelectedIndex(fm.getNumber() - 1);

        base = new JCheckBox(r.getString("base.text"), (updateMode & Param.UPDATE_BASE) != 0);
        base.setEnabled((updateMode & Param.UPDATE_BASE) != 0);
        mics = new JCheckBox(r.getString("mics.text"), (updateMode & Param.UPDATE_MICS) != 0);
        mics.setEnabled((updateMode & Param.UPDATE_MICS) != 0);

        JButton ok = new JButton(r.getString("okButton.text"));
        JButton cancel = new JButton(r.getString("cancelButton.text"));
        ok.setEnabled(fm.getNumber() > 0);
        ok.addActionListener(e -> doClose(RET_OK));
        cancel.addActionListener(e -> doClose(RET_CANCEL));

        JPanel choices = new JPanel(new GridLayout(0, 1, 0, 4));
        choices.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        choices.add(new JLabel(fm.getNumber() > 0 ? r.getString("bundle.text")
                : r.getString("noBundle.text", fm.getFirmwareFolder())));
        choices.add(bundles);
        choices.add(base);
        choices.add(mics);
        add(choices, BorderLayout.CENTER);
        OkCancelButtons.add(this, ok, cancel);
        pack();
    }

    private void doClose(int status) {
        returnStatus = status;
        dispose();
    }

    /** RET_OK (1) or RET_CANCEL (0). */
    public int getReturnStatus() {
        return returnStatus;
    }

    /** The chosen bundle, able to decrypt its entries; null after Cancel. */
    public FirmwareBundle getSelectedFirmwareBundle() {
        if (returnStatus != RET_OK) {
            return null;
        }
        FirmwareBundle fb = NextGenView.theFirmwareManager.getAt(bundles.getSelectedIndex());
        fb.setCipher(NextGenView.theCipher);
        return fb;
    }

    /** Bit 1: update the boxes' base, bit 2: update the docked mics; 0 after Cancel. */
    public int getUpdateMode() {
        if (returnStatus != RET_OK) {
            return 0;
        }
        return (base.isSelected() ? Param.UPDATE_BASE : 0) + (mics.isSelected() ? Param.UPDATE_MICS : 0);
    }

    /** Updates the base of every selected box with the chosen bundle; null when no base update. */
    public MultipleUpdater getMultipleUpdater() {
        if ((getUpdateMode() & Param.UPDATE_BASE) == 0) {
            return null;
        }
        return new MultipleUpdater(BoxFinder.getSelectedBoxes(), getSelectedFirmwareBundle());
    }
}
