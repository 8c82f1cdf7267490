/*
 * Base class for loadable resource holders. Each holder registers itself with HolderRegistry on
 * construction unless it is built with false. Subclasses implement loadResources, which load calls
 * with a new ProgressTracker.
 */
package com.dornetor.theatre3.loading.holder;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.loading.ProgressTracker;

import java.awt.Component;

public abstract class AbstractHolder
{
	public AbstractHolder()
	{
		HolderRegistry.register(this);
	}

	public AbstractHolder(boolean register)
	{
		if(register)
			HolderRegistry.register(this);
	}

	/**
	 * Removes this holder from HolderRegistry and returns it, so the call can be chained.
	 */
	public AbstractHolder unregister()
	{
		HolderRegistry.unregister(this);
		return this;
	}

    /**
     * Loads with a fresh ProgressTracker. An interruption is logged and swallowed; other
     * exceptions reach the caller.
     */
    public void load(Component component)
    {
        try
        {
            loadResources(component, new ProgressTracker(null));
        }
        catch(InterruptedException e)
        {
            Log.info("Loading of holder interrupted");
        }
    }
    
    public abstract void loadResources(Component component, ProgressTracker progress) throws InterruptedException;
}
