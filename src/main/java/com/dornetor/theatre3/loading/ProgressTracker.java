/*
 * Tracks load progress as stage, item and substage counters, each capped at its maximum, and tells
 * the listener only when their sum changes.
 */
package com.dornetor.theatre3.loading;

public class ProgressTracker {
	
	public boolean active = false;
	
	public int maxStages = 1;
	public int stage = 0;
	public int maxItems = 1;
	public int item = 0;
	public int maxSubStages = 1;
	public int subStage = 0;
	
	private long startTime = 0L;
	public long elapsedMillis  = 0L;
	
	public int lastTotal = 0;
	
	private LoadListener listener = null;
	
	public ProgressTracker() {
	}
	
	public ProgressTracker(LoadListener listener) {
		this.listener = listener;
	}
	
	public void start() {
		// elapsedMillis counts from this call; before it, startTime is 0.
		startTime = System.currentTimeMillis();
		updateElapsed();
	}
	
	public void refresh() {
		updateElapsed();
	}
	
	private void updateElapsed() {
		elapsedMillis = System.currentTimeMillis() - startTime;
	}
	
	public void reset(int subStages) {
		maxSubStages = subStages;
		subStage = 0;
		active = true;
		
		notifyListener();
	}
	
	/**
	 * Going past maxStages restores the cap without notifying; the other advance methods do the
	 * same.
	 */
	public void advanceStage() {
		stage++;
		if (stage <= maxStages) {
			notifyListener();
		} else {
			stage = maxStages;
		}
	}
	
	public void advanceSubStage() {
		subStage++;
		if (subStage <= maxSubStages) {
			notifyListener();
		} else {
			subStage = maxSubStages; 
		}
	}
	
	public void advanceItem() {
		item++;
		active = false;
		if (item <= maxItems) {
			notifyListener();
		} else {
			item = maxItems;
		}
	}
	
	public void notifyListener() {
		// The sum detects change: reset after substage 2 lowers it and notifies, but reset at
		// substage 0 leaves the sum unchanged and stays silent.
		int total = item + stage + subStage;
		if (total != lastTotal) {
			updateElapsed();
			if (listener != null) {
				listener.onLoadProgress(this);
			}
			lastTotal = total;
		}
	}
}
