package com.velnevo.opal;

import com.velnevo.chat.Chat;
import com.velnevo.events.StatusListener;
import com.velnevo.network.UDPClient;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * One tab of a box: it adds itself to the box's tabbed pane under its name, listens to the box's
 * UDP client when one is given, and sends commands through the box's chat. Panels replayed from a
 * trace file have no chat, and their commands go nowhere.
 */
public abstract class OpalPanel extends JPanel implements StatusListener {

    private final Chat chat;

    public OpalPanel(BoxPanel jtp, String name, Chat c, UDPClient udp) {
        chat = c;
        // Box.get finds a panel by this name.
        setName(name);
        jtp.add(name, this);
        if (udp != null) {
            udp.addStatusListener(this);
        }
    }

    /** Sends a command to the box (wrapped for the AVR when the view asks for it). */
    public void sendCommand(String command) {
        if (chat != null) {
            chat.sendCommand(command);
        }
    }

    /** Sends a command to the serial server itself. */
    public void sendCommandToLantronix(String command) {
        if (chat != null) {
            chat.sendCommandToLantronix(command);
        }
    }

    /** Called when the box's tab closes. */
    public abstract void close();

    /**
     * Two-column table of the latest reports: one row per key, replaced when the same key is
     * reported again. Safe to call from the UDP thread.
     */
    protected static class ReportTable extends JTable {

        private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Report", "Value"}, 0);

        public ReportTable() {
            setModel(model);
            setDefaultEditor(Object.class, null);
        }

        public void set(String key, Object value) {
            SwingUtilities.invokeLater(() -> {
                for (int row = 0; row < model.getRowCount(); row++) {
                    if (model.getValueAt(row, 0).equals(key)) {
                        model.setValueAt(value, row, 1);
                        return;
                    }
                }
                model.addRow(new Object[] {key, value});
            });
        }
    }
}
