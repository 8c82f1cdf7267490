/*
 * Loads the named file through DataMediaLoader and parses its stream with LwoParser. The resulting
 * Scene is kept in polygonObjectSet.
 */
package com.dornetor.theatre3.loading.holder;

import com.dornetor.theatre3.loading.DataMediaLoader;
import com.dornetor.theatre3.loading.LwoParser;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.model.Scene;

import java.awt.Component;

public class PolygonObjectSetHolder extends AbstractHolder
{
	public Scene polygonObjectSet = null;
	public String name = null;

    public PolygonObjectSetHolder(String name)
    {
        this.name = name;
    }

    public void loadResources(Component component, ProgressTracker progress) throws InterruptedException
    {
        DataMediaLoader stream = new DataMediaLoader(component, progress);
        // stream.load(name) is called before openStream, and the stream openStream returns is what
        // LwoParser parses.
        stream.load(name);

        polygonObjectSet = new LwoParser(component, progress).parse(stream.openStream());
    }

    public String toString()
    {
        return "PolygonObjectSetholder  " + name;
    }
}
