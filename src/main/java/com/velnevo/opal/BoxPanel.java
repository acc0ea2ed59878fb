/*
 * Represents one box as a closable tab and keeps references to that box's chat, diagnostics panel
 * and config panel. The tab's button component sends its click to actionPerformed. That method
 * shuts down the chat and diagnostics panel, removes this tab from the main tab pane, and leaves
 * the firmware-update menu enabled only while another BoxPanel tab remains.
 */
package com.velnevo.opal;

import com.velnevo.chat.Chat;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.thread.Util;
import com.velnevo.tree.Box;
import com.velnevo.ui.DnDTabbedPane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class BoxPanel extends DnDTabbedPane implements ActionListener {
    private ButtonTabComponent btc;
    private Box b;
    private Chat chat;
    private DiagnosticsUser diag;
    private Config config;

    public BoxPanel(Box b, Chat c) {
        // Get a reference to the resource map
        ResourceMap r = Application.getInstance(NextGenApp.class).
                    getContext().getResourceMap(NextGenView.class);

        // Two status icons, read from the resource keys Tab.StatusIcon[0] and [1], are given to
        // the tab's button component.
        Icon[] icon = new Icon[2];
        for (int i=0; i < icon.length; i++)
                icon[i] = r.getIcon("Tab.StatusIcon["+i+"]");
        btc = new ButtonTabComponent(NextGenView.BoxTabs, icon);
        btc.addButtonListener(this);
        this.b = b;
        chat = c;
        // The firmware-update menu is enabled whenever a box panel is created.
        NextGenView.jMenuUpdateFirmware.setEnabled(true);
    }

    /**
     * Gets box associated with tab
     */
    public Box getBox() {
        return b;
    }

    /**
     * Gets button tab component associated with tab
     */
    public ButtonTabComponent getButtonTabComponent() {
        return btc;
    }

    public void actionPerformed(ActionEvent e) {
        if (chat != null) {
            Util.Sleep(1000);
            // When a chat exists, setDiagnosticsPanel must already have been called, or diag is
            // null here and this call throws.
            diag.close(); // close the diagnostics panel
            chat.close();
        }
        NextGenView.BoxTabs.remove(this);
        // Disabled first, then re-enabled if any BoxPanel is still present. With two box tabs
        // open, closing one leaves the menu enabled; closing the last leaves it off.
        NextGenView.jMenuUpdateFirmware.setEnabled(false);
        // Recheck if there are any more tabs we can update
        for (Component comp : NextGenView.BoxTabs.getComponents()) {
            if (comp instanceof BoxPanel) {
                NextGenView.jMenuUpdateFirmware.setEnabled(true);
                break;
            }
        }
    }

    public void setDiagnosticsPanel(DiagnosticsUser d) {
        diag = d;
    }

    public DiagnosticsUser getDiagnosticsPanel() {
        return diag;
    }

    public void setConfigPanel(Config d) {
        config = d;
    }

    public Config  getConfigPanel() {
        return config;
    }
}
