/*
 * Holds an enable flag and the RaceEvent it belongs to; the owner can be given at construction or
 * later through setOwner.
 */
package com.dornetor.vistap.rank;

public class RaceTracker {
	public boolean enabled = true;
	
	private RaceEvent owner = null;
	private static String[] delimiters = new String[] {"\t", "\t", "\n"};
	
	public RaceTracker() {
		
	}
	
	public RaceTracker(RaceEvent owner) {
		setOwner(owner);
	}
	
	public void setOwner(RaceEvent owner) {
		this.owner = owner;
	}
}
