package com.dornetor.theatre3.loading;

import java.applet.Applet;
import java.awt.Component;
import java.io.File;
import java.util.Properties;

/**
 * How to use this configloader?
 * ConfigLoader configloader1= new ConfigLoader("test.xml", objectname);
 * ConfigLoader configloader2= new ConfigLoader(tProperties);
 */

public class ConfigLoader extends PropertyReader {

	protected ValueStore source = null;

	/**
	 * A name already ending in .xml or .properties (any case) is used as given. "game" becomes
	 * "game.xml" or "game.properties".
	 */
	public ConfigLoader(String name, Component o) {
		// Without a known extension, name.xml is used if it exists locally
		// (and not running as an applet), otherwise name.properties.

		if (!selectSource(name, o)) {
			String xmlName = name + ".xml";

			if (o instanceof Applet || !new File(MediaLoader.getMediaFilename(xmlName, o)).exists()) {
				xmlName = name + ".properties";
			}

			selectSource(xmlName, o);
		}
	}

	/**
	 * Any other extension returns false and leaves source null.
	 */
	private boolean selectSource(String name, Component o){
		if (name.toLowerCase().endsWith(".xml")) {
			source = new XmlSettings(name, o);
		} else if (name.toLowerCase().endsWith(".properties")) {
			source = new PropertiesSettings(name, o);
		}

		if (source != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Other method to make an ConfigLoader
	 * 
	 * @param proper Properties
	 */
	public ConfigLoader(Properties proper){
		source = new PropertiesSettings(proper);
	}

	public void setValue(String key, String value) {
		source.setValue(key, value);
	}

	public String getString(String name, String def) {
		return source.getValue(name, def);
	}

	/**
	 * This method returns the properties of the ConfigLoader
	 * 
	 * @return Properties, or null when the source is not a properties file
	 */
	public Properties getProperties() {
		if (source instanceof PropertiesSettings) {
			return ((PropertiesSettings)source).getProperties();
		}

		return null;
	}

}
