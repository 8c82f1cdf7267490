package com.dornetor.theatre3.loading.config.ui;

/**
 * Shows directories and .xml settings files in the save dialog, as in the open dialog.
 */
public class SaveFileFilter extends OpenFileFilter {
	public SaveFileFilter(final ConfigManagerFrame frame) {
		super(frame);
	}
}
