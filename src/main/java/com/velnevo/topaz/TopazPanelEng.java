/*
 * Builds the engineering view: a read-only output area in a scroll pane above a one-line command
 * field. Pressing Enter in the field fires the "onInput" action from the application framework's
 * action map, which hands off to the connected ChatInputProcessor. The getters expose both
 * components so other code can write output and read commands.
 */
package com.velnevo.topaz;

import com.velnevo.chat.ChatInputProcessor;
import com.velnevo.nextgen.NextGenApp;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Panel for engineering work such as sending commands to the station and
 * monitoring the station's output.
 */
public class TopazPanelEng extends JPanel {

	/**
	 * Null until connectChatInputProcessor runs; onInput calls it directly, so it has to be
	 * connected before the user presses Enter.
	 */
	private ChatInputProcessor cip;

	public TopazPanelEng() {
		initComponents();
	}
	/**
	 * Does nothing; TopazFinder.onDeviceLost calls it before removing the tabs.
	 */
	void close(){}

	public JTextField getInput() {
		return this.Input;
	}

	public JTextArea getOutput() {
		return this.Output;
	}

	public void connectChatInputProcessor(ChatInputProcessor cip) {
		this.cip = cip;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		Output = new JTextArea();
		Input = new JTextField();

		setName("Form"); // NOI18N

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		Output.setColumns(20);
		Output.setEditable(false);
		Output.setRows(5);
		Output.setName("Output"); // NOI18N
		jScrollPane1.setViewportView(Output);

		ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(TopazPanelEng.class);
		// The field's starting text comes from the "Input.text" key of this class's resource map.
		Input.setText(resourceMap.getString("Input.text", new Object[] {})); // NOI18N
		ActionMap actionMap = Application.getInstance(NextGenApp.class).getContext().getActionMap(TopazPanelEng.class, this);
		// The action comes from the @Action method onInput below; a text field fires its action
		// when Enter is pressed.
		Input.setAction(actionMap.get("onInput")); // NOI18N
		Input.setName("Input"); // NOI18N

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Both components share one column, with a preferred width of 380 that stretches to any
		// width, and container gaps on each side.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
			.addContainerGap()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
			.addComponent(Input, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
			.addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
			.addContainerGap())
		);
		// The output is fixed at 206 pixels high and the input sits at its preferred height; the
		// bottom gap starts at 57 and grows, so extra height goes below the input.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
			.addContainerGap()
			.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 206, GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addComponent(Input, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addContainerGap(57, Short.MAX_VALUE))
		);
	}

	@Action
	public void onInput() {
		cip.processInput();
	}
	private JTextField Input;
	private JTextArea Output;
	private JScrollPane jScrollPane1;
}
