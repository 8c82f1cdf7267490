package com.dornetor.theatre3.example;

import com.dornetor.theatre3.loading.config.ui.ConfigManagerFrame;

/**
 * Opens the settings editor on an XML settings file, by default the chroma-key settings that
 * ChromaKeyVideo opens with K: java ... SettingsEditorExample data/example/ChromaKeySettings.xml
 */
public class SettingsEditorExample {
	public static void main(String[] args) {
		String path = args.length > 0 ? args[0] : "data/example/ChromaKeySettings.xml";
		new ConfigManagerFrame(path).setVisible(true);
	}
}
