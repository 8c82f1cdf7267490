/*
 * Reads one level set's settings from a ConfigLoader using keys numbered from one, so set index 0
 * reads SET_1_NAME, SET_1_LEVEL_COUNT and so on, and fills in defaults for any missing key.
 */
package com.dornetor.web.trials.bike;

import com.dornetor.theatre3.loading.ConfigLoader;

public class LevelSetConfig {
	
	public String name;
	public int levelCount;
	public int firstLevelFileIndex;
	public String path;
	public int[] backgrounds;
	public int[] musics;
	public boolean hasManager;
	
	public LevelSetConfig(ConfigLoader config, int index) {

		name = config.getString("SET_"+(index+1)+"_NAME", "-");
		levelCount = config.getInt("SET_"+(index+1)+"_LEVEL_COUNT", 0);
		firstLevelFileIndex = config.getInt("SET_"+(index+1)+"_LEVEL_FILE_START_INDEX", 1);
		path = config.getString("SET_"+(index+1)+"_PATH", "");
		hasManager = config.getBoolean("SET_"+(index+1)+"_HAS_MANAGER", true);
		backgrounds = config.getIntArray("SET_"+(index+1)+"_BACKGROUNDS", "-1");
		// A lone -1 means no list was given, so backgrounds become 1..levelCount; a 3-level set
		// gets {1,2,3}.
		if (backgrounds.length==1 && backgrounds[0]==-1) {
			backgrounds =  new int[levelCount];
			for (int i=0; i<levelCount; i++) backgrounds[i] = i+1;
		}
		musics = config.getIntArray("SET_"+(index+1)+"_MUSICS", "-1");
		// The same marker gives every level music number 1, which is a one-based index into
		// TrackLevel.musicFiles.
		if (musics.length==1 && musics[0]==-1) {
			musics = new int[levelCount];
			for (int i=0; i<levelCount; i++) musics[i] = 1;
		}

	}

}
