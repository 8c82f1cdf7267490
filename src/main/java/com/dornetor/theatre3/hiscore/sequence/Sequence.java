/*
 * Base for score orderings: reached compares two scores, and generate builds default score lists
 * from start and step, which default to 100 and 10.
 */
package com.dornetor.theatre3.hiscore.sequence;

public abstract class Sequence
{
	protected int start = 100;
    protected int step = 10;

	public void setRange(int start, int step)
    {
        this.start = start;
        this.step = step;
    }

    public abstract boolean reached(float a, float b);

	public abstract float[] generate(int count);
}
