package com.dornetor.theatre3.loading.config.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Takes each cell's text from items by position and ignores the passed value. Items must stay
 * aligned with the list model.
 */
public class VectorCellRenderer extends JLabel implements ListCellRenderer {
	private Vector items; // one to one with list

	public VectorCellRenderer(Vector items) {
		this.items = items;
		setOpaque(true);
	}

	// This is the only method defined by ListCellRenderer.
	// We just reconfigure the JLabel each time we're called.

	public Component getListCellRendererComponent(JList list, Object value, // value
																			// to
																			// display
			int index, // cell index
			boolean isSelected, // is the cell selected
			boolean cellHasFocus) // does the cell have focus
	{
		String s = "";

		// JComboBox renders its closed display with index -1, so the selected entry's index is
		// used instead.
		if (index == -1) {
			index = list.getSelectedIndex();
		}

		// With no selection the cell is blank.
		if (index != -1) {
			if (items != null) {
				s += items.get(index).toString();
			}
		}

		setText(s);
		setBackground(isSelected ? Color.red : Color.gray);
		setForeground(isSelected ? Color.white : Color.black);

		return this;
	}
}
