/*
 * Holds chroma-key parameters: either threshold ranges per color channel (mode 1) or a minimum
 * channel difference on one chosen channel (mode 2). One constructor takes the thresholds directly
 * and sets mode 1; the other reads keys built from a prefix out of a ConfigLoader.
 */
package com.dornetor.theatre3.h.settings;

import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.math.Vector2;

/**
 * Holds color key settings read from a configuration.
 */
public class ChromaKeySettings {
	private boolean enabled = false;
	private int pixelStep = 1;
	private Vector2 redThreshold = null, greenThreshold = null, blueThreshold = null, alphaThreshold = null;
	private int mode = 0; // 1: color thresholds, 2: channel difference
	private int spare = 0;
	private int channelCount = 2;
	private int minDifference = 10;
	private int differenceChannel = 0;
	
	/**
	 * Creates settings in color threshold mode.
	 */
	public ChromaKeySettings(Vector2 redThreshold, Vector2 greenThreshold,
			Vector2 blueThreshold, Vector2 alphaThreshold, int differenceChannel) {
		this.redThreshold = redThreshold;
		this.greenThreshold = greenThreshold;
		this.blueThreshold = blueThreshold;
		this.alphaThreshold = alphaThreshold;
		this.differenceChannel = differenceChannel;
		mode = 1;
	}

	/**
	 * Reads the settings whose keys start with the given prefix.
	 */
	public ChromaKeySettings(ConfigLoader loader, String prefix) {
		// The mode decides which keys are read; any mode other than 1 or 2 reads only the alpha
		// threshold and the pixel step.
		mode = loader.getInt(prefix + "_MODE", 0);
		
		// The range (0, 1) is passed as the default for every threshold key.
		Vector2 defaultLimits = new Vector2(0f, 1f);
		alphaThreshold = loader.getFontSpec(prefix + "_ALPHA_THRESHOLD", defaultLimits);
		
		pixelStep = loader.getInt(prefix + "_PIXELSTEP", 1);
		
		if (mode == 1) {
			redThreshold = loader.getFontSpec(prefix + "_RED_THRESHOLD", defaultLimits);
			greenThreshold = loader.getFontSpec(prefix + "_GREEN_THRESHOLD", defaultLimits);
			blueThreshold = loader.getFontSpec(prefix + "_BLUE_THRESHOLD", defaultLimits);
		} else if (mode == 2) {
			// Both defaults match the field initialisers, so a missing key leaves the values
			// unchanged.
			minDifference = loader.getInt(prefix + "_MIN_DIFFERENCE", 10);
			differenceChannel = loader.getInt(prefix + "_DIFFERENCE_CHANNEL", 0);
		}
	}
}
