/*
 * Shows a text field holding the current name. OK trims the text, passes it to the chat's
 * setNickName and closes; Cancel or closing the window closes without sending.
 */
package com.velnevo.opal;

import com.velnevo.chat.Chat;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.ui.OkCancelButtons;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Asks for the box's new name; OK sends it to the box through its chat.
 */
public class SetNameDialog extends JDialog {

    /**
     * Set by addChat, which must run before OK is pressed because OK calls the chat directly.
     */
    private Chat chat;
    private final JTextField nameField;

    public SetNameDialog(JFrame parent, boolean modal, String current) {
        super(parent, modal);
        ResourceMap r = Application.getInstance(NextGenApp.class).getContext().getResourceMap(SetNameDialog.class);
        setTitle(r.getString("Form.title"));
        setName("Form");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        nameField = new JTextField(current, 16);
        JButton ok = new JButton(r.getString("okButton.text"));
        JButton cancel = new JButton(r.getString("cancelButton.text"));
        ok.addActionListener(e -> {
            // Trimmed, so "  Hall A " is sent as "Hall A"; an empty field sends an empty name.
            chat.setNickName(nameField.getText().trim());
            dispose();
        });
        cancel.addActionListener(e -> dispose());

        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        fields.add(new JLabel(r.getString("nameLabel.text")));
        fields.add(nameField);
        add(fields, BorderLayout.CENTER);
        OkCancelButtons.add(this, ok, cancel);
        // Not resizable; pack then sizes the dialog to fit the label, the 16-column field and the
        // buttons.
        setResizable(false);
        pack();
    }

    public void addChat(Chat c) {
        chat = c;
    }
}
