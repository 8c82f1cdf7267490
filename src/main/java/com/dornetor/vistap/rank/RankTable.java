/*
 * Maps a rider's time to a mesh from configured rank objects: the threshold list picks which mesh
 * index a time reaches, and the object index picks the holder that supplies it.
 */
package com.dornetor.vistap.rank;

import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.o3.normals.holder.GeometryObjectSetHolder;

public class RankTable {
	public static int RANK_BY_NONE = 0;
	public static int RANK_BY_FRONT = 1;
	
	public static int RANK_BY_BACK = 0;
	public static int RANK_BY_DEFAULT = 1;
	public static int RANK_BY_RIGHT = 2;
	
	/**
	 * Each table holds its own rank objects.
	 */
	private GeometryObjectSetHolder[] rankObjects = null;
	private int[] rankThresholds = null;
	private int rankBy = RANK_BY_DEFAULT;
	
	public RankTable(String configPrefix, ConfigLoader settings) {
		// Thresholds, the time to rank by and one geometry holder per indexed object file all come
		// from keys built on the prefix.
		rankThresholds = settings.getIntArray(configPrefix+"_RANKS", "0");
		rankBy = settings.getInt(configPrefix+"_RANK_BY", 1); 
		String files[] = settings.getIndexedStrings(configPrefix+"_RANKS_OBJECT", "content/Objects/ranks1.lwo");
			
		rankObjects = new GeometryObjectSetHolder[files.length];
		for (int i = 0; i < files.length; i++) {
			rankObjects[i] = new GeometryObjectSetHolder(
				files[i], false, false, false, true, false,
				0);
		}
	}
	
	private int selectTime(Rider rider) {
		// Back time is the fallback; rankBy 1 picks front time and 2 picks right time, and the
		// float is truncated, so 12.9 becomes 12.
		float time = rider.getBackTime();
		
		if (rankBy == RANK_BY_DEFAULT) {
			time = rider.getFrontTime();
		} else if (rankBy == RANK_BY_RIGHT) {
			time = rider.getRightTime();
		}
		
		return (int)time;
	}
	
	// Index of the last threshold the time reaches
	public int indexForTime (int time) {
		// Keeps the last index whose threshold the time meets: with thresholds {0, 30, 60}, time
		// 45 gives 1, and a time under every threshold, or an empty list, gives 0.
		int object = 0;
		for (int i = 0; i < rankThresholds.length; i++) {
			if (time >= rankThresholds[i]) {
				object = i;
			}
		}
		
		return object;
	}
	
	public Mesh getItemFor(int object, Rider rider) {
		int time = selectTime(rider);
		return getItemAt(object, time);
	}
	
	public Mesh getItemAt(int object, int time) {
		return rankObjects[object].geometry.getMesh(indexForTime(time));
	}
}
