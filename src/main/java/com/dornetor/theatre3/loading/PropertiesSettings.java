/*
 * Serves string settings from a Properties object, either loaded through a PropertiesHolder for a
 * file path or given directly. Changes made with setValue stay in memory in that object.
 */
package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.loading.holder.PropertiesHolder;

import java.awt.Component;
import java.util.Properties;

/**
 * Property settings, reading values from properties.
 */
public class PropertiesSettings implements ValueStore
{
	/** Properties object associated with these settings. */
	protected Properties properties = null;

	public PropertiesSettings( String filePath, Component component )
	{
		// The holder loads the file using the component, and its loaded properties become this
		// store.
		PropertiesHolder holder = new PropertiesHolder( filePath );
		holder.load( component );
		properties = holder.loadedProperties;
	}

	public PropertiesSettings( Properties props )
	{
		properties = props;
	}

	public Properties getProperties()
	{
		return( properties );
	}

	public void setValue( String id, String value )
	{
		if( properties.getProperty( id ) != null )
		{
			properties.remove( id );
		}
		// Any own entry is removed first, so the new value replaces it.
		properties.setProperty( id, value );
	}

	public String getValue( String id, String defaultValue )
	{
		// Returns defaultValue when neither the properties nor their defaults hold the id.
		return( properties.getProperty( id, defaultValue ) );
	}
}
