/*
 * Dialog that shows a table of boxes with a checkbox per row and returns OK or Cancel. Callers
 * fill it through setConnectionList and setSelected, which forward to an EquipmentListTableModel.
 * After it closes they read the outcome with getReturnStatus and query rows with isSelected. A
 * daemon thread started in the constructor repaints during the first 8 seconds, and the Select All
 * checkbox ticks or clears every row at once.
 */
package com.velnevo.network.equipment;

import com.velnevo.thread.Util;
import com.velnevo.tree.Box;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

public class EquipmentList extends JDialog implements Runnable, ItemListener 
{

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/**
	 * Created during field initialization, before the constructor runs initComponents, which
	 * attaches it to jTable1.
	 */
	EquipmentListTableModel tableModel = new EquipmentListTableModel();

	public EquipmentList(Frame parent, boolean modal) 
	{
		super(parent, modal);
		initComponents();
		// SelectAll exists only after initComponents, so the listener is added after that call.
		SelectAll.addItemListener(this);
		setLocationRelativeTo(parent);
		setTitle("Equipment List");
		hold = true;
		
		// The thread starts before the dialog is shown, so its 8 s window counts from
		// construction.
		t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	public void setSelected(String name)
	{
		// Needs setConnectionList called first, since the model searches its box list by name.
		tableModel.setSelected(name);
		hold = false;
	}
	/**
	 * box is a table row index, so it follows the order of the array given to setConnectionList.
	 */
	public boolean isSelected(int box) {
		return tableModel.isSelected(box);
	}

	public void setConnectionList(Box[] list) {
		tableModel.setConnectionList(list);
	}

	/**
	 * @return the return status of this dialog - one of RET_OK or RET_CANCEL
	 */
	public int getReturnStatus() {
		// Stays RET_CANCEL unless the OK button closed the dialog.
		return returnStatus;
	}

	/**
	 * This method is called from within the constructor to initialize the
	 * dialog.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated
	// Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTable1 = new javax.swing.JTable();
		SelectAll = new javax.swing.JCheckBox();

		setName("Form"); // NOI18N
		// Closing the window through its frame counts as Cancel.
		addWindowListener(new java.awt.event.WindowAdapter() {

			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		// Button and checkbox texts come from the resource map of EquipmentList in the NextGenApp
		// context.
		org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application
				.getInstance(com.velnevo.nextgen.NextGenApp.class).getContext()
				.getResourceMap(EquipmentList.class);
		okButton.setText(resourceMap.getString("okButton.text")); // NOI18N
		okButton.setName("okButton"); // NOI18N
		okButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
		cancelButton.setName("cancelButton"); // NOI18N
		cancelButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		jTable1.setModel(tableModel);
		jTable1.setName("jTable1"); // NOI18N
		jScrollPane1.setViewportView(jTable1);

		SelectAll.setText(resourceMap.getString("SelectAll.text")); // NOI18N
		SelectAll.setName("SelectAll"); // NOI18N

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// SelectAll is fixed at 93 px and OK at 67 px, with a stretchable gap before the buttons,
		// while the table spans the full width, 422 px by default.
		layout.setHorizontalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap().addComponent(SelectAll,
						javax.swing.GroupLayout.PREFERRED_SIZE, 93,
						javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
						javax.swing.LayoutStyle.ComponentPlacement.RELATED, 173,
						Short.MAX_VALUE).addComponent(okButton,
						javax.swing.GroupLayout.PREFERRED_SIZE, 67,
						javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
						javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(
						cancelButton).addContainerGap()).addComponent(jScrollPane1,
				javax.swing.GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE));

		// Makes Cancel exactly as wide as OK.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {
				cancelButton, okButton });

		// The table takes 290 px by default and absorbs any extra height, with the button row
		// below it.
		layout.setVerticalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addComponent(jScrollPane1,
						javax.swing.GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE).addPreferredGap(
						javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addGroup(
						layout.createParallelGroup(
								javax.swing.GroupLayout.Alignment.TRAILING, false).addGroup(
								layout.createParallelGroup(
										javax.swing.GroupLayout.Alignment.BASELINE).addComponent(
										okButton, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE).addComponent(SelectAll)).addComponent(
								cancelButton, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_okButtonActionPerformed
		doClose(RET_OK);
	}// GEN-LAST:event_okButtonActionPerformed

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// GEN-FIRST:event_cancelButtonActionPerformed
		doClose(RET_CANCEL);
	}// GEN-LAST:event_cancelButtonActionPerformed

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		// GEN-FIRST:event_closeDialog
		doClose(RET_CANCEL);
	}// GEN-LAST:event_closeDialog

	private void doClose(int retStatus) {
		// The status is stored before hiding, so a modal caller returning from setVisible reads
		// the right value.
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Standalone demo built on the event thread; closing its dialog exits the JVM.
		java.awt.EventQueue.invokeLater(new Runnable() {

			public void run() {
				EquipmentList dialog = new EquipmentList(new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {

					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JCheckBox SelectAll;
	private javax.swing.JButton cancelButton;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTable jTable1;
	private javax.swing.JButton okButton;
	
	// End of variables declaration//GEN-END:variables

	private int returnStatus = RET_CANCEL;
	private Thread t;
	private boolean hold;
	
	@Override
	public void run() 
	{
		// Repaint periodically during the first 8 seconds so status
		// changes show up in the table
		long starttime = System.currentTimeMillis();
		// Repaints every 500 ms until 8000 ms after the start, about 16 times, and then the thread
		// ends.
		while(System.currentTimeMillis() < starttime + 8000)
		{
			repaint();
			Util.Sleep(500);
		}
		
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// SelectAll Check box in use
		JCheckBox jcb = (JCheckBox) e.getSource();
		// Ticking sets every row true and relabels the box "Unselect All"; clearing sets all rows
		// false and shows "Select All", replacing the resource text.
		if (jcb.isSelected()) {
			tableModel.setAllSelected(true);
			jcb.setText("Unselect All");
		} else {
			tableModel.setAllSelected(false);
			jcb.setText("Select All");
		}

	}
	

}
