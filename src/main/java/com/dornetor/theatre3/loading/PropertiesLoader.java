package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.log.Log;

import java.awt.Component;
import java.io.InputStream;
import java.util.Properties;

/**
 * Load properties from resources or filesystem,
 * based on MediaLoader settings.
 */
public class PropertiesLoader extends MediaLoader
{
	public PropertiesLoader( Component component, ProgressTracker progress )
	{
		super( component, progress );
	}

	/**
	 * Load properties from resource.
	 * @param propsAlias filename or alias to use.
	 * @param defaults default values, optional.
	 * @return Properties object.
	 */
	public Properties loadProperties( String propsAlias, Properties defaults )
	{
		Properties result = new Properties();
		if( defaults != null )
		{
			// Defaults act as a lookup fallback and are not merged into the loaded keys.
			result = new Properties( defaults );
		}
		InputStream in = null;
		try
		{
			// progress must be non-null.
			progress.reset( 1 );
			in = getMediaURL( propsAlias ).openStream();
			result.load( in );
			progress.advanceItem();
		} catch( Exception ex )
		{
			// On failure advanceItem is skipped, and the result still falls back to defaults.
			Log.info( "Cannot load properties " + propsAlias + ", using empty properties..." );
		} finally
		{
			if( in != null )
			{
				try { in.close(); } catch( Exception ex ) { }
			}
		}
		return( result );
	}
}
