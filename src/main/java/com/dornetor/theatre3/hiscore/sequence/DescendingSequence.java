/*
 * Ordering where higher values rank higher: reached(a,b) holds when a is at least b, so a tie
 * counts as reached.
 */
package com.dornetor.theatre3.hiscore.sequence;

public class DescendingSequence extends Sequence
{
	public boolean reached(float a, float b)
	{
		return a >= b;
	}

	public float[] generate(int count)
	{
		float[] sequence = new float[count];

		for (int i = 0; i < count; i ++)
		{
			// Values start one step below start: start 100, step 10 and count 3 give 90, 80, 70.
			sequence[i] = this.start - ((i + 1) * this.step);
		}
		
		return sequence;
	}
}
