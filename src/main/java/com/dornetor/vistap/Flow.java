/*
 * Contract for one step driven and replaced by a flow manager.
 */
package com.dornetor.vistap;

public interface Flow
{
	public void reset();
	
	public void activate();
	
	public void deactivate();

	public void update();
	public boolean isFinished();
}
