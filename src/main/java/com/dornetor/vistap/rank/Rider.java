/*
 * Holds one rider's identity, four direction times and an optional RankTable used to pick ranked
 * meshes; the display name is built from the name and variant.
 */
package com.dornetor.vistap.rank;

import com.dornetor.theatre3.mesh.Mesh;

public class Rider {
	/**
	 * Static, so these flags are shared by every rider.
	 */
	public static boolean highlighted = false;
	public static boolean visible = true;
	
	public String name = null;
	public String team = null;
	public int rank = 0;
	
	private float frontTime = 0;
	private float backTime = 0;
	private float leftTime = 0;
	private float rightTime = 0;
	
	public boolean active = true;
	
	// Appended to the name when greater than 1
	public int variant = 0;
	
	public boolean selectable = true;
	
	private RankTable ranks = null;
	private RiderSound sound = null;
		
	/**
	 * Set in milliseconds when the rider is created.
	 */
	public long startTime = System.currentTimeMillis();
	
	public Rider(String team, String name, int variant) {
		this.team = team;
		this.name = name;
		this.variant = variant;
	}
	
	public boolean hasRanks() {
		if (ranks != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public Mesh getRankedItem(int time) {
		// Throws a NullPointerException when no RankTable has been set, so check hasRanks first.
		return ranks.getItemFor(time, this);
	}
	
	public String getDisplayName() {
		return formatName(true);
	}
	
	public String formatName(boolean upperCase) {
		String text = name;
		// Variant 2 on the name "ace" gives "ace2", or "ACE2" in upper case; variants 0 and 1 add
		// nothing.
		if (variant > 1) {
			text += variant;
		}
		
		if (upperCase) {
			text = text.toUpperCase();
		}
		
		return text;
	}

	public void setRanks(RankTable ranks) {
		this.ranks = ranks;
	}

	public void setTimes(float front, float back, float left, float right) {
		frontTime = front;
		backTime = back;
		leftTime = left;
		rightTime = right;
	}

	public float getFrontTime() {
		return frontTime;
	}
	
	public float getBackTime() {
		return backTime;
	}
	
	public float getRightTime() {
		return rightTime;
	}
}
