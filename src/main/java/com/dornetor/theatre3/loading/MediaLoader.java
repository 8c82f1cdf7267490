package com.dornetor.theatre3.loading;

import java.applet.Applet;
import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Utility methods for loading media resources.
 * MediaLoader contains methods for getting URLs of resources from
 * the local code base, or
 * optionally from a jar archive included with the application.
 * The behavior of <code>MediaLoader</code>
 * depends on the value of <code>MediaLoader.useJarResources</code>.
 */
public class MediaLoader
{
	/**
	 * Common component which is used by loaders as owner of loaded objects.
	 * It may be null if unknown.
	 */
	public Component component = null;
	/**
	 * What progress tracker should be used to track loading progress.
	 */
	public ProgressTracker progress = null;

	/**
	 * Set to <code>true</code> to get resources from JAR file.
	 */
	public static boolean useJarResources = false;

	/**
	 * Resources jar name (without path) used when useJarResources is <code>true</code>.
	 */
	private static String resourceJarName = null;

	/**
	 *	Working directory which used as a root of relative resource
	 *	filenames, or code base, if null and jar resources are not used.
	 */
	private static String workingDirectory = null;

	/**
	 * Hold loaded resource objects as name/object pairs.
	 */
	private static Hashtable resourceObjects = new Hashtable();

	public MediaLoader( Component component, ProgressTracker progress )
	{
		this.component = component;
		this.progress = progress;
	}

	protected MediaLoader()
	{
	}

	public static String getWorkingDirectory()
	{
		return( workingDirectory );
	}

	public static void setStaticWorkingDir( String workingDir )
	{
		workingDirectory = workingDir;
	}

	/**
	 * This table is static and shared by all loaders. An existing name is replaced, and Hashtable
	 * rejects a null name or object.
	 */
	public static void addResourceObject( String name, Object object )
	{
		resourceObjects.put( name, object );
	}

	public static Object getResourceObject( String name )
	{
		return( resourceObjects.get( name ) );
	}

	public static void clearResourceObjects()
	{
		resourceObjects.clear();
	}

	/**
	 * Return URL of item from filesystem or jar file entry.
	 * @param relativePathName name of item.
	 * @return URL.
	 */
	public URL getMediaURL( String relativePathName )
	{
		return( getMediaURL( relativePathName, component ) );
	}

	/**
	 * Return URL of item from filesystem or jar file entry.
	 * @param relativePathName name of item.
	 * @return URL.
	 */
	public static URL getMediaURL( String relativePathName, Component component )
	{
		try
		{
			// Jar mode takes precedence: when useJarResources is set, the working directory and
			// the component are ignored.
			if( useJarResources )
			{
				return( getJarURL( relativePathName, component ) );
			} else
			{
				if( workingDirectory != null )
				{
					if( workingDirectory.length() == 0 )
					{
						return( new URL( "file:////" + relativePathName ) );
					} else
					{
						return( new URL( "file:////" + workingDirectory +
							System.getProperty( "file.separator" ) + relativePathName ) );
					}
				}
				// The applet code base is used only when no working directory is set.
				if( component instanceof Applet )
				{
					return( new URL( ((Applet)component).getCodeBase() + relativePathName ) );
				}
				// Use workaround for local URL loading.
				return( new URL( getCodeBaseURL() + relativePathName ) );
			}
		} catch( MalformedURLException ex )
		{
			// MalformedURLException is rethrown unchecked, so callers need not declare it.
			throw new RuntimeException( "Malformed URL while trying to compose URL name for " + relativePathName );
		}
	}

	/**
	 * Return name of item in local filesystem.
	 */
	public static String getMediaFilename( String relativePathName, Component component )
	{
		String result = null;
		if( workingDirectory != null &&
		  workingDirectory.length() != 0 )
		{
			result = workingDirectory + System.getProperty( "file.separator" ) + relativePathName;
		} else
		{
			result = relativePathName;
		}
		// Any Applet component is rejected, even when a working directory is set.
		if( component instanceof Applet )
		{
			throw new RuntimeException( "Cannot get filename for local filesystem from Applet!" );
		}
		return( result );
	}

	/**
	 * Set what resource jar to use when getting media URL.
	 */
	public static void setResourceJar( String jarName )
	{
		resourceJarName = jarName;
	}

	/**
	 * Return URL from resource jar file.
	 * Use this to get an URL to a resource in the JAR.
	 */
	public static URL getJarURL( String relativePathName, Component component )
		throws MalformedURLException
	{
		// The jar is resolved against the process working directory, so setResourceJar must be
		// called first; the component argument is not used.
		return( new URL( "jar:" + getCodeBaseURL() + resourceJarName + "!/" + relativePathName ) );
	}

	/**
	 * Return code base.
	 */
	public static String getCodeBase()
	{
		// Ends with a separator, so names can be appended directly.
		return( System.getProperty( "user.dir" ) + System.getProperty( "file.separator" ) );
	}

	/**
	 * Return code base URL.
	 */
	public static String getCodeBaseURL()
	{
		return( "file:////" + getCodeBase() );
	}

	public URL getMediaSetURL( String prefix, int num, String ext )
	{
		return getMediaURL( getMediaSetName( prefix, num, ext ) );
	}

	/**
	 * Zero-pads the number to three digits. For example "img", 7 and ".png" give "img007.png", 42
	 * gives "img042.png", and 1234 gives "img1234.png".
	 */
	public static String getMediaSetName( String prefix, int num, String ext )
	{
		String name = null;
		if( num < 10 )
		{
			name = prefix + "00" + Integer.toString( num );
		} else if( num < 100 )
		{
			name = prefix + "0" + Integer.toString( num );
		} else
		{
			name = prefix + Integer.toString( num );
		}
		return( name + ext );
	}
}
