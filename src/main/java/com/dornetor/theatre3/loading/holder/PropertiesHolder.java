/*
 * Loads a named properties file through PropertiesLoader, passing either a fresh Properties or one
 * given by the caller. The returned object is kept in loadedProperties.
 */
package com.dornetor.theatre3.loading.holder;

import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.loading.PropertiesLoader;

import java.awt.Component;
import java.util.Properties;

public class PropertiesHolder extends AbstractHolder
{
	public Properties 	loadedProperties 	= null;
	public String 		name 				= null;
	public Properties	properties 			= null;

    public PropertiesHolder(String filename)
    {
    	name = filename;
        properties = new Properties();
    }

    /**
     * The caller's props object is passed to PropertiesLoader as given. Whether loadedProperties
     * ends up as that same object depends on PropertiesLoader.
     */
    public PropertiesHolder(String filename, Properties props)
    {
    	name = filename;
    	properties = props;
    }

    public void loadResources(Component component, ProgressTracker progress) throws InterruptedException
    {
        loadedProperties = new PropertiesLoader(component, progress).loadProperties(name, properties);
    }

    public String toString()
    {
        return "PropertiesHolder  " + name;
    }
}
