package com.dornetor.web.trials.bike;

/**
 * Static meta information about terrain edge.
 */
public class EdgePoint {

	/**
	 * Column x on the profile image where a marker pixel was found.
	 */
	int index = 0;

	public EdgePoint(int index) {
		this.index = index;
	}

}
