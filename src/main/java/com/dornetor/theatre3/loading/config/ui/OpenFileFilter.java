package com.dornetor.theatre3.loading.config.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and .xml settings files in the open dialog.
 */
public class OpenFileFilter extends FileFilter {
	// The frame is not needed to filter.
	public OpenFileFilter(final ConfigManagerFrame frame) {
	}

	public boolean accept(final File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
	}

	public String getDescription() {
		return "XML settings files (*.xml)";
	}
}
