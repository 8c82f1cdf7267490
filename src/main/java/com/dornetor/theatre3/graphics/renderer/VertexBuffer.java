package com.dornetor.theatre3.graphics.renderer;

/**
 * Straight interleaved buffer, no clue as to what data format it contains
 */
public abstract class VertexBuffer
{
    protected float[] data=null;

    public VertexBuffer(float[] data) {
        this.data=data;  
    }

    public abstract void setData(float[] data);

    public abstract VertexBuffer copy() throws CloneNotSupportedException;

    /**
     * Counts floats, not vertices.
     */
    public int getLength() {
        return data.length;
    }

    public float[] getData() {
        return data;
    }

    /**
     * Passes the current array back through the subclass's setData.
     */
    public void reload() {
        setData(data);
    }
}
