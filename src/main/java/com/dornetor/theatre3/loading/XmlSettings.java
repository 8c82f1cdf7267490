/*
 * Serves string settings from an XML document of grouped parameters found by id. Missing values
 * fall back to a default on read and are added under the document's first sorted group on write.
 */
package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.loading.xml.Parameter;
import com.dornetor.theatre3.loading.xml.ParamGroup;
import com.dornetor.theatre3.loading.xml.XmlSetup;
import com.dornetor.theatre3.log.Log;

import java.awt.Component;

/**
 * XML loaded settings.
 */
public class XmlSettings implements ValueStore
{
	/** Document object associated with these settings. */
	protected XmlSetup document = null;

	public XmlSettings( String filePath, Component component )
	{
		try
		{
			// The path comes from the local working directory; for an Applet component it throws,
			// and then document stays null and only a log line is written.
			document = new XmlSetup( MediaLoader.getMediaFilename( filePath, component ) );
		} catch( Exception ex )
		{
			Log.info( "Could not load XML file: " + filePath );
		}
	}

	public XmlSettings( XmlSetup doc )
	{
		document = doc;
	}

	public void setValue( String id, String value )
	{
		try
		{
			Parameter param = document.findParameter( id );
			if( param != null )
			{
				param.setRawValue( value );
				return;
			}
		} catch( Exception ex )
		{
			Log.writeException( ex );
		}
		// Not found: add the value under the first group.
		if( document != null )
		{
			// A new id goes under the first sorted group, so "width" in a group named "display" is
			// set as "display.width".
			ParamGroup group = (ParamGroup)document.getSortedGroups().get( 0 );
			String groupName = group.getName() + ".";
			try
			{
				document.set(  groupName + id, value );
			} catch( Exception ex2 )
			{
			}
		}
	}

	public String getValue( String id, String defaultValue )
	{
		String result = defaultValue;
		try
		{
			// A missing parameter or null document throws here, and the caught exception leaves
			// defaultValue as the result.
			result = document.findParameter( id ).getRawValue();
		} catch( Exception ex )
		{
		}
		return( result );
	}
}
