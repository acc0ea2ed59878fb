package com.velnevo.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * A JTabbedPane whose tabs move by dragging them with the mouse. A tab keeps its title, icon, tip,
 * tab component and enabled state when it moves.
 */
public class DnDTabbedPane extends JTabbedPane {

	/** Index of the tab being dragged, -1 when none */
	private int dragIndex = -1;

	public DnDTabbedPane() {
		MouseAdapter drag = new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				dragIndex = indexAtLocation(e.getX(), e.getY());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				int target = indexAtLocation(e.getX(), e.getY());
				if (dragIndex >= 0 && target >= 0 && target != dragIndex) {
					moveTab(dragIndex, target);
					dragIndex = target;
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragIndex = -1;
			}
		};
		addMouseListener(drag);
		addMouseMotionListener(drag);
	}

	private void moveTab(int from, int to) {
		Component comp = getComponentAt(from);
		Component tab = getTabComponentAt(from);
		String title = getTitleAt(from);
		Icon icon = getIconAt(from);
		String tip = getToolTipTextAt(from);
		boolean enabled = isEnabledAt(from);
		removeTabAt(from);
		insertTab(title, icon, comp, tip, to);
		setTabComponentAt(to, tab);
		setEnabledAt(to, enabled);
		setSelectedIndex(to);
	}
}
