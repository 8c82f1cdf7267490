/*
 * Keeps a static table that is emptied only when the USE_GLOBAL_GSET_CACHE setting is on, followed
 * by requests for garbage collection and finalization.
 */
package com.dornetor.theatre3.o3.lwo;

import com.dornetor.theatre3.engine.O3Settings;

import java.util.Hashtable;

public class GlobalGeometryCache {

    private static Hashtable cache = new Hashtable();

    public static boolean isGlobalCacheEnabled() {
        return O3Settings.getBoolean("USE_GLOBAL_GSET_CACHE");
    }

    public static void clearGlobalCache() {
        if (!isGlobalCacheEnabled()) {
            return;
        }

        cache.clear();
        System.gc();
        System.runFinalization();
    }
}
