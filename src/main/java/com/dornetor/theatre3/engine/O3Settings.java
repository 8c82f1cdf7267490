/*
 * Keeps engine settings in one static ConfigLoader. applySetup installs the loader, gives every
 * listed key the loader lacks its built-in default, and then logs a selection of values. The get
 * methods read from that same loader with fixed fallbacks. applySetup must therefore run before
 * any of them; until it does, the static setup field is null and each getter throws a
 * NullPointerException.
 */
package com.dornetor.theatre3.engine;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.loading.ConfigLoader;

public class O3Settings
{
    private static ConfigLoader setup;

    /**
     * Names pair with PARAM_DEFAULTS by index, so entry i here takes default i there. Adding or
     * removing a name means editing the same position in both arrays.
     */
    private static final String PARAM_NAMES[] = {
    	"MAX_FPS",
    	"ANIMATED_TEXTURE_DEFAULT_FPS",
    	"USE_3D_VIDEO",
    	
    	"O3_RENDERER_IMPL",
    	"MAX_LIGHTS",
    	"MAX_TEXTURES",
    	"USE_TEX_CACHE",
    	"TEXTURE_Y_UP",
    	"TEXTURE_FILE_PREFIX",
    	"LOAD_ANIMATED_TEXTURES",
    	"VIDEO_TEXTURE_IMPL",
    	"UV_WARNING_MESSAGES",
    	"TEXTURE_SCALE_OVERRIDE",
    	"USE_SIMPLE_PARTICLES",
    	"ADDITIVE_PARTICLES",
    	"MIPMAP_DEFAULT",
    	"USE_SCENE_GSET_CACHE",
    	"USE_GLOBAL_GSET_CACHE",
    
    	"COPY_CACHED_GOBJECTS",
    	"NORMALIZE_WEIGHTS",
    	"FIX_NON_WEIGHTED_VERTICES",
    	
    	"ENVELOPE_LEGACY_CURVE_MODEL",
    	"ENVELOPE_SNAP_TIMES_TO_FRAMES",
    	
    	"ENVELOPE_READ_FPS_FROM_SCENEFILE",
    	"FONT_DEBUG_MODE",
    	"JOGL_DEBUG_GL",
    	"FLUSH_AFTER_FRAME",
    	"USE_VERTEXBUFFER_EXTENSIONS",
    	"USE_VERTEX_BUFFER_OBJECTS",
    	"PBUFFER",
    	"FSAA",
    	"FSAA_SAMPLES",
    	"DRAW_DEBUG",
    	"USE_DISPLAYLISTS",
    	"DEFORM_NORMALIZE_NORMALS",
    	"SMOOTH_NORMALS",
    	
    	"RENDER_RUNNER_DELAY_DEBUG_PRINT"
    };

    /**
     * Holds the string form of each default, in the same order as PARAM_NAMES. The trailing
     * comments name the key at that position.
     */
    private static final String PARAM_DEFAULTS[] = {
    	"30",
    	"25",
    	"true",
    	
    	"1",
    	"32",
    	"256",
    	"true",
    	"true",
    	"vector/",
    	"true",
    	"1",
    	"false",
    	"-1.0",
    	"false",	
    	"true",		
    	"false",	// MIPMAP_DEFAULT
    	"true",
    	"false",
    	
    	"false",
    	"true",
    	"true",		// FIX_NON_WEIGHTED_VERTICES
    	
    	"false",
    	"false",
    	
    	"false",	// ENVELOPE_READ_FPS_FROM_SCENEFILE
    	"false",
    	"false",	// JOGL_DEBUG_GL
    	"false",
    	"true",
    	"false",
    	"false",
    	"false",
    	"2",
    	"false",	// DRAW_DEBUG
    	"false",
    	"true",		// DEFORM_NORMALIZE_NORMALS
    	"true",		// SMOOTH_NORMALS
    	
    	"false"
    };

    public static void applySetup(ConfigLoader useSetup)
    {
    	Log.info("Setting setup object defaults and initializing setup:");

    	setup = useSetup;
    	
    	// Only the counts are compared. A default placed at the wrong index still passes this
    	// check whenever the lengths match, and it then pairs with the wrong name.
    	if(PARAM_NAMES.length != PARAM_DEFAULTS.length)
    		throw new RuntimeException("O3Settings::setSetup(Setup) -> PARAM_NAMES and PARAM_DEFAULTS size are not equal. Cannot set defaults!");

    	String tmpDefault = null;
    	for(int i = 0; i < PARAM_NAMES.length; i++)
    	{
    		// A key counts as missing only when getString gives null. For example, a loader
    		// without MAX_LIGHTS is given "32", while one that already holds MAX_LIGHTS keeps its
    		// own value.
    		tmpDefault = setup.getString(PARAM_NAMES[i], null);
    		if(tmpDefault == null)
    			setup.setValue(PARAM_NAMES[i], PARAM_DEFAULTS[i]);
    	}

    	// log some typical settings values
    	Log.info("Independent-Max Lights:       " + getInt("MAX_LIGHTS"));
    	Log.info("Independent-Max Textures:     " + getInt("MAX_TEXTURES"));
    	Log.info("Independent-Texture Y Up:     " + getBoolean("TEXTURE_Y_UP"));
    	Log.info("Independent-Texture cache:    " + getBoolean("USE_TEX_CACHE"));
    	
        // jogl rendersys
        if(getInt("O3_RENDERER_IMPL") == 1)
        {
            Log.info("JOGL spesifics");

            // The sample count is appended only when FSAA is true. With FSAA true and FSAA_SAMPLES
            // left at its default "2", this logs "true (2 samples)".
            Log.info("    FSAA:                     " + getBoolean("FSAA") + (getBoolean("FSAA") ? (" (" + getInt("FSAA_SAMPLES") + " samples)") : ""));
            Log.info("    Debug drawing:            " + getBoolean("DRAW_DEBUG"));
            Log.info("    Display lists:            " + getBoolean("USE_DISPLAYLISTS"));
            Log.info("    Vertex Buffer Objects:    " + getBoolean("USE_VERTEX_BUFFER_OBJECTS"));
            Log.info("    Buffer extensions:        " + getBoolean("USE_VERTEXBUFFER_EXTENSIONS"));
            Log.info("    Jogl-Debug GL:            " + getBoolean("JOGL_DEBUG_GL"));
            Log.info("    Jogl-Flush after frame:   " + getBoolean("FLUSH_AFTER_FRAME"));
            Log.info("    Normalize on deform:      " + getBoolean("DEFORM_NORMALIZE_NORMALS"));
            Log.info("    Smooth normals:           " + getBoolean("SMOOTH_NORMALS"));
        }
    }

    /**
     * Passes false as the loader's fallback for the key. The other getters below pass 0, 0.0f and
     * null in the same way.
     */
    public static boolean getBoolean(String key)
    {
    	return setup.getBoolean(key, false);
    }

    public static int getInt(String key)
    {
    	return setup.getInt(key, 0);
    }

    public static float getFloat(String key)
    {
    	return setup.getFloat(key, 0.0f);
    }

    public static String getString(String key)
    {
    	return setup.getString(key, null);
    }
}
