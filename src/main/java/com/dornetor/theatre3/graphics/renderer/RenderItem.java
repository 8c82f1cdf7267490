/*
 * Mesh data with a dirty flag that markDirty sets, for subclasses to act on in update.
 */
package com.dornetor.theatre3.graphics.renderer;

public abstract class RenderItem extends MeshData
{
    protected boolean dirty = false;

    public void markDirty()
    {
        dirty = true;
    }

    public abstract void update();
}
