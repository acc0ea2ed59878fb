package com.velnevo.ui;

import com.velnevo.nextgen.NextGenApp;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.jdesktop.application.Application;

/**
 * The OK / Cancel row at the bottom of a dialog; OK is the dialog's default button.
 */
public class OkCancelButtons {

	/** Buttons of the dialog's own @Action methods "ok" and "cancel" */
	public static void add(JDialog d) {
		ActionMap actionMap = Application.getInstance(NextGenApp.class).getContext().getActionMap(d.getClass(), d);
		add(d, new JButton(actionMap.get("ok")), new JButton(actionMap.get("cancel")));
	}

	public static void add(JDialog d, JButton ok, JButton cancel) {
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		d.add(buttons, BorderLayout.SOUTH);
		d.getRootPane().setDefaultButton(ok);
	}
}
