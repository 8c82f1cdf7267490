/*
 * Holds per-slot HUD data: an index given at construction, a level and an optional CharacterHud,
 * plus static flags. The enabled flag decides whether CharacterHud.setPointsText refreshes its
 * node at once.
 */
package com.dornetor.vistap.mirror;

import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.engine.ObjectPool;
import com.dornetor.vistap.rank.RaceTracker;

public class HudSettings {

	public int index = 0;

	public static boolean enabled = true;

	public static boolean debugMode = true;

	public CharacterHud character = null;

	public int level = 0;

	private Vector4 offsetScale = new Vector4(1, 1, 0);

	private Vector4 tint = new Vector4(1, 1, 1);

	private ObjectPool transform = new ObjectPool();

	private RaceTracker appearance = new RaceTracker();

	public HudSettings(int index) {

		this.index = index;

	}

}
