/*
 * Loads a scene's geometry: a DataMediaLoader fetches the named resource and an LwoLoader parses
 * its stream into a Model. Flags given to the constructor are then applied to every node and
 * layer, and mesh primitives are updated according to loadMode. The result is left in the public
 * geometry field for callers to read after loadResources returns.
 */
package com.dornetor.theatre3.o3.normals.holder;

import com.dornetor.theatre3.loading.DataMediaLoader;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.loading.holder.AbstractHolder;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.mesh.Model;
import com.dornetor.theatre3.o3.lwo.LwoLoader;

import java.awt.Component;

public class GeometryObjectSetHolder extends AbstractHolder {

    public Model geometry = null;
    public String sceneName = null;
    /**
     * Indices 0 to 2 are priority, loop and culling; the two shorter constructors leave this null,
     * so node settings stay as loaded.
     */
    public boolean[] objectFlags = null;
    /**
     * Index 0 is lit and 1 is visible; null leaves every layer as loaded.
     */
    public boolean[] renderFlags = null;
    /**
     * Modes 1 and 2 both update the primitives of every mesh; any other value skips that step.
     */
    public int loadMode = 2;
    public boolean verbose = false;

    public GeometryObjectSetHolder(String sceneName) {
        this.sceneName = sceneName;
    }

    public GeometryObjectSetHolder(String sceneName, int loadMode) {
        this.sceneName = sceneName;
        this.loadMode = loadMode;
    }

    public GeometryObjectSetHolder(String sceneName, boolean usePriority, boolean loop, boolean culling, boolean lit, boolean visible, int loadMode) {
        this.sceneName = sceneName;
        this.loadMode = loadMode;

        objectFlags = new boolean[3];
        renderFlags = new boolean[2];

        objectFlags[0] = usePriority;
        objectFlags[1] = loop;
        objectFlags[2] = culling;

        renderFlags[0] = lit;
        renderFlags[1] = visible;
    }

    public void loadResources(Component c, ProgressTracker tracker) throws InterruptedException {

        if (verbose)
            Log.info("Loading scene: " + sceneName);

        DataMediaLoader dataLoader = new DataMediaLoader(c, tracker);
        dataLoader.load(sceneName);

        LwoLoader loader = new LwoLoader(c, tracker);
        geometry = loader.load(dataLoader.openStream(), sceneName);

        geometry.resetMeshes();

        if (geometry != null) {
            if (objectFlags != null) {
                for (int i = 0; i < geometry.root.getNodeCount(); i++) {
                    com.dornetor.theatre3.graphics.renderer.Model model = geometry.root.getNode(i);
                    if (model == null) continue;

                    // Priority changes only when disabled, to -1; otherwise each node keeps its
                    // loaded priority.
                    if (!objectFlags[0]) model.setPriority(-1);
                    model.setLoop(objectFlags[1]);
                    // The one culling flag is passed for both culling arguments.
                    model.setCulling(objectFlags[2], objectFlags[2]);
                }
            }

            if (renderFlags != null) {
                for (int i = 0; i < geometry.getLayerCount(); i++) {
                    geometry.getLayer(i).setLit(renderFlags[0]);
                    geometry.getLayer(i).setVisible(renderFlags[1]);
                }
            }

            if (loadMode == 1) {
                for (int i = 0; i < geometry.getMeshCount(); i++)
                    geometry.getMesh(i).updatePrimitives();

                return;
            }

            if (loadMode == 2) {
                for (int i = 0; i < geometry.getMeshCount(); i++)
                    geometry.getMesh(i).updatePrimitives();

                return;
            }
        }
    }

    public String toString() {
        return "GeometryObjectSetHolder  " + sceneName;
    }
}
