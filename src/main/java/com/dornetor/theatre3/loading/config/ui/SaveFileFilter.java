package com.dornetor.theatre3.loading.config.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and .xml settings files in the save dialog.
 */
public class SaveFileFilter extends FileFilter {
	// The frame is not needed to filter.
	public SaveFileFilter(final ConfigManagerFrame frame) {
	}

	public boolean accept(final File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
	}

	public String getDescription() {
		return "XML settings files (*.xml)";
	}
}
