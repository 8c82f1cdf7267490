package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.loading.holder.AbstractHolder;
import com.dornetor.theatre3.log.Log;

import java.awt.Component;
import java.util.Vector;

/**
 * A class to load all resources in a list of AbstractHolders all at once.
 */
public class HolderLoader extends ResourceLoader
{
	public HolderLoader( Component component )
	{
		super( component );
	}

	public HolderLoader( Component component, ProgressTracker progress )
	{
		super( component, progress );
	}

	/**
	 * Load a number of holders at once.
	 * @param holders holders to load.
	 */
	public void loadHolders( Vector holders )
		throws InterruptedException
	{
		// An InterruptedException from a holder propagates and skips the final refresh.
		Log.info( "Loading..." );
		if( progress != null )
		{
			// Each holder counts as one stage and one item.
			progress.maxStages = holders.size();
			progress.maxItems = holders.size();
			progress.start();
		}
		for( int i = 0; i < holders.size(); i++ )
		{
			AbstractHolder h = (AbstractHolder)holders.elementAt( i );
			Log.info( "Loading holder: " + h );
			System.out.flush();
			// progress may be null here and is passed on to the holder as is.
			h.loadResources( component, progress );
			if( progress != null )
			{
				progress.advanceStage();
			}
			Log.info( "Holder loaded, Status OK" );
		}
		if( progress != null )
		{
			progress.refresh();
		}
		Log.info( "Load ready." );
	}

	/**
	 * Load a single holder.
	 * @param holder holder to load.
	 */
	public void loadHolder( AbstractHolder holder )
		throws InterruptedException
	{
		Vector v = new Vector();
		v.add( holder );
		loadHolders( v );
	}
}
