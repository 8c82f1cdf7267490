package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Component;
import java.awt.Image;
import java.util.Properties;

/**
 * Creates a new loader for each call, sharing this component and progress tracker.
 */
public class ResourceLoader
{
	protected Component component = null;
	public ProgressTracker progress = null;

	public ResourceLoader( Component component )
	{
		this.component = component;
		// Loaders call progress without null checks, so this constructor always supplies a
		// tracker.
		progress = new ProgressTracker( null );
	}

	public ResourceLoader( Component component, ProgressTracker progress )
	{
		this.component = component;
		this.progress = progress;
	}

	public Component getComponent()
	{
		return( component );
	}

	/**
	 * Create a new, empty Image.
	 * @param size size, in pixel units.
	 * @return Empty image.
	 */
	public Image createBlankImage( Vector2 size )
	{
		// Each call makes a new ImageLoader with its own MediaTracker bound to the component.
		return( new ImageLoader( component, progress ).createImage( size ) );
	}

	/**
	 * Load properties from a file.
	 * @param urlLocator location of properties resource.
	 * @param defaultProps properties to use as default, optional.
	 * @return Properties object.
	 */
	public Properties loadProperties( String urlLocator, Properties defaultProps )
	{
		return( new PropertiesLoader( component, progress ).loadProperties( urlLocator, defaultProps ) );
	}

	/**
	 * Load image from a resource file.
	 * @param locator resource locator to image.
	 * @return Loaded picture.
	 */
	public Picture loadImage( String locator )
	{
		return( new ImageLoader( component, progress ).loadImageFile( locator ) );
	}

	/**
	 * Load image from a resource file, using optimizations
	 * for accelerated GUI drawing.
	 * @param locator resource locator to image.
	 * @param preferredSize size hint passed to the picture.
	 * @return Loaded picture.
	 */
	public Picture loadImageSized( String locator, int preferredSize )
	{
		// preferredSize is passed through unchanged to the Picture.
		return( new ImageLoader( component, progress ).loadImageFile( locator, preferredSize ) );
	}

}
