package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.graphics.ImageArray;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.log.Log;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Load images from resources or filesystem,
 * based on MediaLoader settings.
 */
public class ImageLoader extends MediaLoader
{
	private MediaTracker mediaTracker = null;

	public ImageLoader( Component component, ProgressTracker progress )
	{
		super( component, progress );
		// The tracker is bound to the component that owns the images.
		mediaTracker = new MediaTracker( component );
	}

	/**
	 * Load an image file and return Picture, with the default color buffer.
	 * @param relativePathName filename or alias to use.
	 * @return Picture object.
	 */
	public Picture loadImageFile( String relativePathName )
	{
		// getImage loads asynchronously; waitForImage blocks until the image has loaded or failed.
		Image source = component.getToolkit().getImage( getMediaURL( relativePathName ) );
		progress.reset( 1 );

		// Every single load uses id 0 on this tracker; each image is removed once its wait is done.
		mediaTracker.addImage( source, 0 );
		waitForImage( 0, relativePathName );
		mediaTracker.removeImage( source, 0 );

		progress.advanceItem();
		Picture image = new Picture( source );
		if( image.isUnloaded() )
		{
			Log.info( "Warning: Loading of image " + relativePathName + " failed!" );
		}
		return( image );
	}

	/**
	 * Load an image file and return Picture,
	 * with an optimized color buffer, if possible.
	 * @param relativePathName filename or alias to use.
	 * @param preferredSize size hint for optimization.
	 * @return Picture object.
	 */
	public Picture loadImageFile( String relativePathName, int preferredSize )
	{
		Image source = component.getToolkit().getImage( getMediaURL( relativePathName ) );
		progress.reset( 1 );

		mediaTracker.addImage( source, 0 );
		waitForImage( 0, relativePathName );
		mediaTracker.removeImage( source, 0 );

		progress.advanceItem();
		Picture image = new Picture( source, preferredSize );
		if( image.isUnloaded() )
		{
			Log.info( "Warning: Loading of image " + relativePathName + " failed!" );
		}
		return( image );
	}

	/**
	 * Load a number of numbered images in a single call.
	 * The number of zero characters inserted in the filename depends on the image number i:
	 * i < 10: "prefix00[i]", prepend two zeros.
	 * i < 100: "prefix0[i]", prepend one zero.
	 * i >= 100: "prefix[i]", prepend no zeros.
	 * @param numImages amount of images to load.
	 * @param prefix what to append image number to when getting filenames,
	 *  use an empty string to get numbers only ("000[i]"), could also be a directory with a trailing '/'.
	 * @param postfix what extension to use, usually ".gif" or ".png" or similar.
	 * @param constrainedSize size hint for each picture, or -1 for none.
	 * @return Array of loaded Pictures.
	 */
	public ImageArray loadImageSet( int numImages, String prefix, String postfix,
	  boolean loadAsUnknown, int constrainedSize )
	{
		progress.reset( numImages );
		ImageArray images = new ImageArray( numImages );
		Image source = null;
		for( int i = 0; i < numImages; i++ )
		{
			source = component.getToolkit().getImage(
				getMediaSetURL( prefix, i, postfix ) );
			// Each set image gets its own id, so each wait covers only that image.
			mediaTracker.addImage( source, i );
			// The prefix stands in for the file name in log messages.
			waitForImage( i, prefix );
			mediaTracker.removeImage( source, i );
			// A value of -1 means no size hint.
			if( constrainedSize == -1 )
			{
					images.setImage( i, new Picture( source ) );
			} else
			{
				images.setImage( i, new Picture( source, constrainedSize ) );
			}

			if( images.getImage( i ).isUnloaded() )
			{
				Log.info( "Loading of image num " + i +
				  " from set " + prefix + " failed!" );
			}
		}
		progress.advanceItem();
		return( images );
	}

	/**
	 * Create an empty image. The result image is optimized, if possible. 
	 * @param size size in pixel units.
	 * @return Image
	 */
	public Image createImage( Vector2 size )
	{
		// Every createImage variant produces a translucent image.
		return createBufferedImage( size, true );
	}

	/**
	 * Create an empty image. The result image is optimized, if possible. 
	 * @param comp Component which will own the image.
	 * @param size size in pixel units.
	 * @return Image
	 */
	public static Image createImage( Component comp, Vector2 size )
	{
		return createBufferedImage( size, true );
	}

	/**
	 * Create an empty image. The result image is optimized, if possible. 
	 * @param size size in pixel units.
	 * @return BufferedImage
	 */
	public static BufferedImage createBufferedImage( Vector2 size )
	{
		return createBufferedImage( size, true );
	}

	/**
	 * Create an empty image compatible with the default screen configuration.
	 * @param size size in pixel units.
	 * @param environmentBackDrop set true for a translucent image, false for an opaque one.
	 * @return BufferedImage
	 */
	private static BufferedImage createBufferedImage( Vector2 size, boolean environmentBackDrop )
	{
		// This needs a screen device, so a headless environment throws HeadlessException. Size
		// components are taken as ints.
		return( GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
		  .getDefaultConfiguration().createCompatibleImage( size.getIntX(), size.getIntY(),
		    environmentBackDrop ? Transparency.TRANSLUCENT : Transparency.OPAQUE ) );
	}

	private void waitForImage( int imageId, String relativePathName )
	{
		try
		{
			mediaTracker.waitForID( imageId );
			// The substage advances only when the wait was not interrupted.
			progress.advanceSubStage();
		} catch( InterruptedException ex )
		{
			Log.info( "Image load tracking interrupted, might be a problem..." );
			Thread.currentThread().interrupt();
		}
		// statusAll covers every image still held by this tracker, which is only the current one.
		if( ( mediaTracker.statusAll( false ) & MediaTracker.ABORTED ) != 0 )
		{
			Log.info( "Image loading aborted for image: " + relativePathName );
		}
	}
}
