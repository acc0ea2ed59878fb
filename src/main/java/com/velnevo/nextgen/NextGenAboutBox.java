/*
 * Builds a modal about dialog from resource strings: a bold title, the description and a grid of
 * version, vendor and homepage rows, closed by one button bound to the closeAboutBox action.
 */
package com.velnevo.nextgen;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The about box. Its resource map has NextGenApp's as parent, so the Application.* keys (title,
 * version, vendor, homepage, description) come from NextGenApp.properties.
 */
public class NextGenAboutBox extends JDialog {

	public NextGenAboutBox(JFrame parent) {
		super(parent);
		ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(NextGenAboutBox.class);
		setTitle(resourceMap.getString("Form.title"));
		setName("aboutBox");
		setModal(true);
		JLabel appTitle = new JLabel(resourceMap.getString("Application.title"));
		// Enlarges the label's own font by 4 points and makes it bold.
		appTitle.setFont(appTitle.getFont().deriveFont(Font.BOLD, appTitle.getFont().getSize() + 4f));
		JPanel info = new JPanel(new GridLayout(0, 2, 10, 4));
		info.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		// Each key gives a row: the label from "<key>Label.text" and the value from
		// "Application.<key>".
		for (String key : new String[] {"version", "vendor", "homepage"}) {
			info.add(new JLabel(resourceMap.getString(key + "Label.text")));
			info.add(new JLabel(resourceMap.getString("Application." + key)));
		}
		JPanel text = new JPanel(new BorderLayout(0, 6));
		text.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
		text.add(appTitle, BorderLayout.NORTH);
		// The "<html>" prefix makes the JLabel render the description as HTML.
		text.add(new JLabel("<html>" + resourceMap.getString("Application.description")), BorderLayout.CENTER);
		text.add(info, BorderLayout.SOUTH);
		// The button takes its text and behavior from the action map's "closeAboutBox" entry, the
		// @Action method below.
		JButton closeButton = new JButton(Application.getInstance(NextGenApp.class).getContext().getActionMap(NextGenAboutBox.class, this).get("closeAboutBox"));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(closeButton);
		add(text, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in the dialog triggers Close.
		getRootPane().setDefaultButton(closeButton);
		// Packing after every component is added sizes the dialog to fit them.
		pack();
		setResizable(false);
	}

	@Action
	public void closeAboutBox() {
		dispose();
	}
}
