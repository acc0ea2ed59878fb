/*
 * Table model behind the equipment dialog: one row per box, with columns for selection, name, IP
 * address and status, and only the selection column editable. Selection is held in a Boolean array
 * kept parallel to the box list.
 */
package com.velnevo.network.equipment;

import com.velnevo.tree.Box;

import javax.swing.table.AbstractTableModel;

public class EquipmentListTableModel extends AbstractTableModel 
{
	private static final String[] columnNames = { "Select", "Name", "IP address","Status"};
	private Box[] list;
	private Boolean[] selected = new Boolean[0];

	public void setConnectionList(Box[] list) {
		this.list = list;
		// Replacing the list resets every row to unselected.
		selected = new Boolean[list.length];
		for (int i = 0; i < selected.length; i++) {
			selected[i] = new Boolean(false);
		}
	}
	
	public void setSelected(String name)
	{
		for(int i=0;i<list.length;i++)
		{
			// Exact, case-sensitive match; only the first box with that name is selected, and an
			// unknown name changes nothing.
			if(list[i].getName().compareTo(name) == 0)
			{
				selected[i] = new Boolean(true);
				fireTableCellUpdated(i,0);
				break;
			}
		}
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	public int getRowCount() {
		if (list == null) {
			return 0;
		}
		return list.length;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Class getColumnClass(int c) {
		// Uses row 0 to pick each column's class, so the selection column gets Boolean and a
		// checkbox; this needs at least one row.
		return getValueAt(0, c).getClass();
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col == 0;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		if (col == 0) {
			// The incoming value is ignored and the flag is toggled, so each click flips the row.
			selected[row] = new Boolean(!selected[row]);
		}
		fireTableCellUpdated(row, col);
	}

	public boolean isSelected(int row) {
		return selected[row];
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Box b = list[rowIndex];
		switch (columnIndex) {
		case 0:
			return selected[rowIndex];
		case 1:
			return b.toString();
		case 2:
			return b.getIP();
		case 3:
			// A box counts as Ready once getChat returns non-null.
			if(b.getChat() == null) return "Unavailable";
			return "Ready";
		}
		// Returned for any column index outside 0 to 3.
		return "XXX";
	}

	public void setAllSelected(boolean selected) {
		for (int i = 0; i < this.selected.length; i++) {
			this.selected[i] = selected;
			fireTableCellUpdated(i, 0);
		}
	}
	}
