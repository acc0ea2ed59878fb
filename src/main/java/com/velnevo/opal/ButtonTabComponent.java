package com.velnevo.opal;

import com.velnevo.events.StatusEvent;
import com.velnevo.events.StatusListener;
import com.velnevo.opal.status.NameEvent;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Tab header of a box: a status icon, the tab's title and a close button. icon[0] shows the box
 * is talking, icon[1] that it went silent (events 1 and 2 of the UDP watchdog); a name report
 * retitles the tab. The close button only tells its listeners.
 */
public class ButtonTabComponent extends JPanel implements StatusListener {

    private final JTabbedPane pane;
    private final Icon[] icon;
    private final JLabel label;
    private final JButton close = new JButton("x");

    public ButtonTabComponent(JTabbedPane pane, Icon[] icon) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        this.pane = pane;
        this.icon = icon;
        setOpaque(false);
        // the title is read from the tab, so it follows setTitleAt
        label = new JLabel(icon[0]) {
            @Override
            public String getText() {
                int i = pane.indexOfTabComponent(ButtonTabComponent.this);
                return i == -1 ? null : pane.getTitleAt(i);
            }
        };
        close.setToolTipText("Close");
        close.setMargin(new Insets(0, 2, 0, 2));
        close.setFocusable(false);
        add(label);
        add(close);
    }

    public void addButtonListener(ActionListener l) {
        close.addActionListener(l);
    }

    public void onStatusChanged(StatusEvent status) {
        if (status.getEvent() == 1 || status.getEvent() == 2) {
            Icon i = icon[status.getEvent() == 1 ? 1 : 0];
            SwingUtilities.invokeLater(() -> label.setIcon(i));
        } else if (status.getBaseEvent() instanceof NameEvent) {
            String name = ((NameEvent) status.getBaseEvent()).getName();
            SwingUtilities.invokeLater(() -> {
                int i = pane.indexOfTabComponent(this);
                if (i != -1) {
                    pane.setTitleAt(i, name);
                    label.revalidate();
                }
            });
            status.getBaseEvent().setHandled();
        }
    }
}
