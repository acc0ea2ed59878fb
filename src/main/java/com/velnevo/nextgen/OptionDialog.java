/*
 * Shows a dialog with a firmware folder field and a mic-pop checkbox, and also builds a tab of
 * five log-level combo boxes. Each control starts from a PrefValue lookup: an INI setting wins,
 * then a staged change, then the stored preference, then the given default. The combo handlers
 * stage levels in the static PrefValue objects, and the folder chooser stores and saves its pick
 * straight away. Every way out goes through doClose, which saves only on OK, records the status,
 * passes it to Chat.commit and disposes the window.
 */
package com.velnevo.nextgen;

import com.velnevo.chat.Chat;
import com.velnevo.config.Param;
import com.velnevo.network.FTPxfer;
import com.velnevo.network.TFTPxfer;
import com.velnevo.network.Telnetxfer;
import com.velnevo.network.UDPClient;
import com.velnevo.opal.Diagnostics;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Shown from its own constructor; JDialog(Frame) builds a modeless dialog, so the constructor
 * returns while the dialog is still open.
 */
public class OptionDialog extends JDialog {

	/**
	 * Stays RET_CANCEL until doClose sets it, so reading it before the dialog closes gives
	 * RET_CANCEL.
	 */
	private int returnStatus = RET_CANCEL;
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;
	/**
	 * These objects are created when this class initialises, and each one registers itself with
	 * PrefValue, so saveAllPreferences reaches all seven even if no dialog was ever shown. Each
	 * reads and writes the preference node named after the class it is given, not after this
	 * dialog.
	 */
	public static PrefValue OpalPrefs = new PrefValue(OptionDialog.class);
	public static PrefValue PrefFirmwareManager = new PrefValue(FirmwareManager.class);
	public static PrefValue PrefTelnetxfer = new PrefValue(Telnetxfer.class);
	public static PrefValue PrefTFTPxfer = new PrefValue(TFTPxfer.class);
	public static PrefValue PrefFTPxfer = new PrefValue(FTPxfer.class);
	public static PrefValue PrefUDP = new PrefValue(UDPClient.class);
	/**
	 * The mic-pop flag is kept under the Diagnostics node as the text ON or OFF.
	 */
	public static PrefValue PrefMicPop = new PrefValue(Diagnostics.class);

	/** Creates new form OptionDialog */
	public OptionDialog(Frame parent) {
		super(parent);
		initComponents();
		setResizable(false);
		setLocationRelativeTo(parent);
		// Index 1 is the second tab added in initComponents, the panel of log-level combos, so
		// only the firmware and mic-pop tab stays visible; the combos and their listeners are
		// still created.
		jTabbedPane1.removeTabAt(1);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				doClose(RET_CANCEL);
			}
		});
		// Because the dialog is modeless this call does not block; the outcome is set later, when
		// doClose runs.
		setVisible(true);
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
private void initComponents() {//GEN-BEGIN:initComponents
    okButton = new JButton();
    cancelButton = new JButton();
    jTabbedPane1 = new JTabbedPane();
    jPanel2 = new JPanel();
    jLabel5 = new JLabel();
    FirmwareFolder = new JTextField();
    jToggleButton1 = new JToggleButton();
    jMicPops = new JCheckBox();
    jPanel1 = new JPanel();
    jLabel1 = new JLabel();
    jComboFTPDebug = new JComboBox();
    jLabel2 = new JLabel();
    jComboTFTPDebug = new JComboBox();
    jLabel3 = new JLabel();
    jComboFirmwareDebug = new JComboBox();
    jLabel4 = new JLabel();
    jComboTelnetDebug = new JComboBox();
    jLabel7 = new JLabel();
    jComboUDPDebug = new JComboBox();

    // Title, texts and panel colours come from this class's resource map in the NextGenApp
    // context.
    ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(OptionDialog.class);
    setTitle(resourceMap.getString("Form.title")); // NOI18N
    setName("Form"); // NOI18N
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeDialog(evt);
      }
    });

    okButton.setText(resourceMap.getString("okButton.text")); // NOI18N
    okButton.setName("okButton"); // NOI18N
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        okButtonActionPerformed(evt);
      }
    });

    cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
    cancelButton.setName("cancelButton"); // NOI18N
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });

    jTabbedPane1.setName("jTabbedPane1"); // NOI18N

    jPanel2.setBackground(resourceMap.getColor("jPanel2.background")); // NOI18N
    jPanel2.setName("jPanel2"); // NOI18N

    jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
    jLabel5.setName("jLabel5"); // NOI18N

    FirmwareFolder.setText(resourceMap.getString("FirmwareFolder.text")); // NOI18N
    FirmwareFolder.setName("FirmwareFolder"); // NOI18N
    // The resource text set just above is replaced at once by the stored folder; Param.FirmwareDir
    // is used only when no INI entry, staged value or stored preference exists. Text typed into
    // this field is never read back by this class; only a folder picked through the chooser is
    // stored.
    FirmwareFolder.setText(PrefFirmwareManager.getValue("firmwaredir", Param.FirmwareDir));

    // chooseFirmwareFolder is found in this action map through its @Action annotation. The action
    // is set before the text because setAction copies the action's own name onto the button, and
    // the later setText overrides it.
    ActionMap actionMap = Application.getInstance(NextGenApp.class).getContext().getActionMap(OptionDialog.class, this);
    jToggleButton1.setAction(actionMap.get("chooseFirmwareFolder")); // NOI18N
    jToggleButton1.setText(resourceMap.getString("jToggleButton1.text")); // NOI18N
    jToggleButton1.setName("jToggleButton1"); // NOI18N

    jMicPops.setText(resourceMap.getString("jMicPops.text")); // NOI18N
    jMicPops.setName("jMicPops"); // NOI18N
    jMicPops.setOpaque(false);
    // Any stored value other than ON, in any letter case, leaves the box clear; with nothing
    // stored, the default OFF does the same.
    jMicPops.setSelected(PrefMicPop.getValue("micpop", "OFF").equalsIgnoreCase("ON"));

    // Fixed widths of 254 for the folder field, 81 for the chooser button and 224 for the label;
    // the stretchable gap of at least 54 keeps the checkbox below the folder row.
    GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createSequentialGroup()
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(jPanel2Layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(FirmwareFolder, GroupLayout.PREFERRED_SIZE, 254, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(jMicPops)
              .addComponent(jToggleButton1, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)))
          .addGroup(jPanel2Layout.createSequentialGroup()
            .addGap(10, 10, 10)
            .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 224, GroupLayout.PREFERRED_SIZE)))
        .addContainerGap(10, Short.MAX_VALUE))
    );
    jPanel2Layout.setVerticalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jLabel5)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(FirmwareFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jToggleButton1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 54, Short.MAX_VALUE)
        .addComponent(jMicPops)
        .addContainerGap())
    );

    jTabbedPane1.addTab(resourceMap.getString("jPanel2.TabConstraints.tabTitle"), jPanel2); // NOI18N

    jPanel1.setBackground(resourceMap.getColor("jPanel1.background")); // NOI18N
    jPanel1.setName("jPanel1"); // NOI18N

    jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
    jLabel1.setName("jLabel1"); // NOI18N

    // The seven level names are in alphabetical order and must match stored values exactly, since
    // setSelectedItem compares with equals.
    jComboFTPDebug.setModel(new DefaultComboBoxModel(new String[] { "All", "Debug", "Error", "Fatal", "Info", "Off", "Warn" }));
    jComboFTPDebug.setName("jComboFTPDebug"); // NOI18N
    // The selection is set before the listener is added, so loading the stored level stages
    // nothing. A non-editable JComboBox ignores an item that is not in its list, so a stored value
    // such as error keeps the first entry, All, selected.
    jComboFTPDebug.setSelectedItem(PrefFTPxfer.getValue("level","Error"));
    jComboFTPDebug.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jComboFTPDebugActionPerformed(evt);
      }
    });

    jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
    jLabel2.setName("jLabel2"); // NOI18N

    jComboTFTPDebug.setModel(new DefaultComboBoxModel(new String[] { "All", "Debug", "Error", "Fatal", "Info", "Off", "Warn" }));
    jComboTFTPDebug.setName("jComboTFTPDebug"); // NOI18N
    // Same order as for the FTP box: select the stored level first, then add the listener.
    jComboTFTPDebug.setSelectedItem(PrefTFTPxfer.getValue("level","Error"));
    jComboTFTPDebug.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jComboTFTPDebugActionPerformed(evt);
      }
    });

    jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
    jLabel3.setName("jLabel3"); // NOI18N

    jComboFirmwareDebug.setModel(new DefaultComboBoxModel(new String[] { "All", "Debug", "Error", "Fatal", "Info", "Off", "Warn" }));
    jComboFirmwareDebug.setName("jComboFirmwareDebug"); // NOI18N
    // The firmware level shares the PrefFirmwareManager node with the firmware folder, under the
    // key level.
    jComboFirmwareDebug.setSelectedItem(PrefFirmwareManager.getValue("level","Error"));
    jComboFirmwareDebug.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jComboFirmwareDebugActionPerformed(evt);
      }
    });

    jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
    jLabel4.setName("jLabel4"); // NOI18N

    jComboTelnetDebug.setModel(new DefaultComboBoxModel(new String[] { "All", "Debug", "Error", "Fatal", "Info", "Off", "Warn" }));
    jComboTelnetDebug.setName("jComboTelnetDebug"); // NOI18N
    jComboTelnetDebug.setSelectedItem(PrefTelnetxfer.getValue("level","Error"));
    jComboTelnetDebug.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jComboTelnetDebugActionPerformed(evt);
      }
    });

    jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
    jLabel7.setName("jLabel7"); // NOI18N

    jComboUDPDebug.setModel(new DefaultComboBoxModel(new String[] { "All", "Debug", "Error", "Fatal", "Info", "Off", "Warn" }));
    jComboUDPDebug.setName("jComboUDPDebug"); // NOI18N
    // All five combos read the key level, so a level entry in the INI settings sets every box to
    // that same value.
    jComboUDPDebug.setSelectedItem(PrefUDP.getValue("level","Error"));
    jComboUDPDebug.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jComboUDPDebugActionPerformed(evt);
      }
    });

    GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    // Two columns: FTP and TFTP on the left and the firmware box to the right of the first row,
    // with a stretchable gap of at least 107 between them; the Telnet and UDP rows sit beneath,
    // with their labels sharing one column.
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(jPanel1Layout.createSequentialGroup()
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboFTPDebug, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
              .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboTFTPDebug, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 107, Short.MAX_VALUE)
            .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jComboFirmwareDebug, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addGroup(jPanel1Layout.createSequentialGroup()
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
              .addComponent(jLabel7))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(jComboUDPDebug, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addComponent(jComboTelnetDebug, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
        .addContainerGap())
    );
    // Rows from top to bottom: FTP with firmware, then TFTP, Telnet and UDP, each aligned on its
    // text baseline.
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel1)
          .addComponent(jComboFTPDebug, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel3)
          .addComponent(jComboFirmwareDebug, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jComboTFTPDebug, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel2))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jComboTelnetDebug, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel4))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel7)
          .addComponent(jComboUDPDebug, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addContainerGap(26, Short.MAX_VALUE))
    );

    jTabbedPane1.addTab(resourceMap.getString("jPanel1.TabConstraints.tabTitle"), jPanel1); // NOI18N

    // The tab pane fills the width, with OK and Cancel aligned to the right edge below it.
    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(jTabbedPane1)
          .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(cancelButton)))
        .addContainerGap())
    );

    // Gives both buttons the width of the wider one, so the 67 set for OK is a minimum and not a
    // fixed size.
    layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(cancelButton)
          .addComponent(okButton))
        .addContainerGap())
    );

    // pack sizes the window from these preferred sizes; the constructor then fixes that size with
    // setResizable(false).
    pack();
  }//GEN-END:initComponents

	private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
		// Passes RET_OK, the only status that makes doClose save anything.
		doClose(RET_OK);
}//GEN-LAST:event_okButtonActionPerformed

	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		doClose(RET_CANCEL);
	}//GEN-LAST:event_cancelButtonActionPerformed

	/**
	 * Called by the close listener added in initComponents; closing from the title bar counts as
	 * cancel.
	 */
	private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
		doClose(RET_CANCEL);
	}//GEN-LAST:event_closeDialog

private void jComboTelnetDebugActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboTelnetDebugActionPerformed
	// The source is the combo that fired, and its item is one of the seven strings in the model.
	JComboBox cb = (JComboBox)evt.getSource();
	String level = (String)cb.getSelectedItem();
	// The level is only staged in PrefTelnetxfer's map: getValue returns it at once, but it
	// reaches the preference store only when saveAllPreferences runs.
	PrefTelnetxfer.setValue("level",level);
}//GEN-LAST:event_jComboTelnetDebugActionPerformed

private void jComboFirmwareDebugActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboFirmwareDebugActionPerformed
	JComboBox cb = (JComboBox) evt.getSource();
	String level = (String) cb.getSelectedItem();
	// Staged, not saved: written only by a later saveAllPreferences, from OK or from the folder
	// chooser.
	PrefFirmwareManager.setValue("level", level);
}//GEN-LAST:event_jComboFirmwareDebugActionPerformed

private void jComboTFTPDebugActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboTFTPDebugActionPerformed
	JComboBox cb = (JComboBox) evt.getSource();
	String level = (String) cb.getSelectedItem();
	// Staged under the key level in the TFTPxfer node, in the same way as the Telnet level.
	PrefTFTPxfer.setValue("level", level);
}//GEN-LAST:event_jComboTFTPDebugActionPerformed

private void jComboFTPDebugActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboFTPDebugActionPerformed
	JComboBox cb = (JComboBox) evt.getSource();
	String level = (String) cb.getSelectedItem();
	// Staged under the key level in the FTPxfer node.
	PrefFTPxfer.setValue("level", level);
}//GEN-LAST:event_jComboFTPDebugActionPerformed

private void jComboUDPDebugActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboUDPDebugActionPerformed
	JComboBox cb = (JComboBox) evt.getSource();
	String level = (String) cb.getSelectedItem();
	// Staged under the key level in the UDPClient node.
	PrefUDP.setValue("level", level);
}//GEN-LAST:event_jComboUDPDebugActionPerformed

	/**
	 * Only OK stores the mic-pop flag and writes every
	 * pending preference. Both outcomes are passed to Chat.commit before the dialog is hidden and
	 * disposed.
	 */
	private void doClose(int retStatus) {
		if (retStatus == RET_OK) {
			// The flag is staged before the save so that it is written in the same pass as every
			// other staged value.
			PrefMicPop.setValue("micpop", String.format("%s", jMicPops.isSelected() ? "ON" : "OFF"));
			PrefValue.saveAllPreferences();
		}
		// The field is set before Chat.commit and before the window is hidden, so getReturnStatus
		// already gives the outcome from then on.
		returnStatus = retStatus;
		Chat.commit(returnStatus);
		setVisible(false);
		// The static PrefValue objects and anything still staged in them outlive this call,
		// because they belong to the class and not to this instance.
		dispose();
	}

	/**
	 * Opens a chooser that accepts folders only and starts at the current firmware folder. On
	 * approval the field shows the absolute path, which is stored and saved at once rather than
	 * waiting for OK; saveAllPreferences also writes any levels the combos have staged. Cancelling
	 * the chooser changes nothing.
	 */
	@Action
	public void chooseFirmwareFolder() {
		//Create a file chooser
		final JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setCurrentDirectory(new File(PrefFirmwareManager.getValue("firmwaredir", Param.FirmwareDir)));
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = fc.getSelectedFile();
			FirmwareFolder.setText(f.getAbsolutePath());
			PrefFirmwareManager.setValue("firmwaredir", f.getAbsolutePath());
			PrefValue.saveAllPreferences();
		}
	}
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JTextField FirmwareFolder;
	private javax.swing.JButton cancelButton;
	private javax.swing.JComboBox jComboFTPDebug;
	private javax.swing.JComboBox jComboFirmwareDebug;
	private javax.swing.JComboBox jComboTFTPDebug;
	private javax.swing.JComboBox jComboTelnetDebug;
	private javax.swing.JComboBox jComboUDPDebug;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel7;
	/**
	 * Read only in doClose, and only when the status is RET_OK.
	 */
	private javax.swing.JCheckBox jMicPops;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	/**
	 * Holds two tabs after initComponents and one once the constructor has removed index 1.
	 */
	private javax.swing.JTabbedPane jTabbedPane1;
	private javax.swing.JToggleButton jToggleButton1;
	private javax.swing.JButton okButton;
	// End of variables declaration//GEN-END:variables
}
