package com.dornetor.theatre3.loading.config.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the frame asks whether to save first, see ConfigManagerFrame.confirmExit.
 */
public class ExitWindowListener extends WindowAdapter {
	private ConfigManagerFrame frame;

	public ExitWindowListener(final ConfigManagerFrame frame) {
		this.frame = frame;
	}

	public void windowClosing(final WindowEvent e) {
		this.frame.confirmExit();
	}
}
