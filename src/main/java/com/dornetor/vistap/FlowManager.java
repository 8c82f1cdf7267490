package com.dornetor.vistap;

import com.dornetor.theatre3.log.Log;

/**
 * Holds at most one current flow. Subclasses choose the next one in enterFlow().
 */
public abstract class FlowManager
{
	protected Flow currentFlow = null;
	
	public FlowManager()
	{
	}
	
	public void advanceFlow()
	{
		// Check if the current flow has finished
		if(currentFlow != null && currentFlow.isFinished())
		{
			// Pause the old flow (deactivate)
			currentFlow.deactivate();

			// Enter the next flow
			enterFlow(currentFlow);
		}
	}

	public void clearFlow()
	{
		if(currentFlow != null)
		{
			currentFlow.deactivate();
		}
		
		currentFlow = null;
	}

	public void startFlow(Flow flow)
	{
		// A flow gets one update before it becomes current.
		flow.update();
		currentFlow = flow;
	}

	protected abstract void enterFlow(Flow lastFlow);

	public void onReset()
	{
		// Do nothing
	}

	public void shutdown()
	{
		clearFlow();
		Log.info("Flow manager stopped...");
	}

	public void resumeFlow()
	{
		if(currentFlow != null)
		{
			// Activate the flow
			currentFlow.activate();
		}
	}
	
	public void suspendFlow()
	{
		if(currentFlow != null)
		{
			// Suspending calls reset(), not deactivate().
			currentFlow.reset();
		}
	}
}
