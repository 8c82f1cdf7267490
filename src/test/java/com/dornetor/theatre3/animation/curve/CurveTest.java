/*
 * Drives interpolators and InterpolatedCurve through CurveSet with one four-key envelope: (0,0),
 * (1,10), (2,20), (3,0). The key type chooses the span shape and the post behaviour chooses what
 * happens past the last key. The first test sets positions directly, then advances running curves.
 * The second shows repeat wrapping and checks that a copied curve runs apart from its source.
 */
package com.dornetor.theatre3.animation.curve;

import static org.junit.Assert.*;

import com.dornetor.theatre3.interpolation.ConstantInterpolator;
import com.dornetor.theatre3.interpolation.CubicInterpolator;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.util.curve.CurveSet;

import org.junit.Test;

public class CurveTest {

	private static InterpolatedCurve envelope(int type, int post) {
		InterpolatedCurve c = new InterpolatedCurve(new CurveListenerAdapter());
		float[][] keys = { { 0, 0 }, { 1, 10 }, { 2, 20 }, { 3, 0 } };
		for (int i = 0; i < keys.length; i++) {
			c.addKeyframe(new CurveKey(keys[i][0], keys[i][1], type));
			// endTime ends up at the last key time, 3, before updateFinal runs.
			c.endTime = Math.max(c.endTime, keys[i][0]);
		}
		c.postBehavior = post;
		c.updateFinal();
		return c;
	}

	/** Job 24: interpolators and an envelope driven through a CurveSet. */
	@Test
	public void envelopeValuesThroughCurveSet() {
		assertEquals(1.5f, new CubicInterpolator().interpolate(0, 1, 2, 3, 0.5f), 1e-5);
		assertEquals(4f, new ConstantInterpolator().blend(4, 9, 0.7f), 0);

		CurveSet set = new CurveSet(4);
		set.curves[0] = envelope(0, 0);
		set.curves[1] = envelope(1, 0);
		// Slot 3 stays empty; writeOutput with first 0 reads only slots 0 to 2, and the other
		// CurveSet loops skip the empty slot.
		set.curves[2] = new InterpolatedCurve(7f);
		set.initCurves(0.5f);
		Vector4 v = new Vector4();
		set.writeOutput(v, 0);
		assertEquals(5f, v.x, 1e-5);   // line span halfway
		assertEquals(7f, v.z, 0);      // constant curve
		set.setCurveValues(1.5f);
		set.writeOutput(v, 0);
		// At t = 0.5 between 10 and 20 the Hermite terms give 0.5*10 + 0.125*10 + 0.5*20 + 0.125*5
		// = 16.875.
		assertEquals(16.875f, v.y, 1e-5); // Hermite, tangents 10 at key 1 and -5 at key 2

		set.startCurves();
		set.setCurveSpeeds(1f);
		set.updateCurves();             // 1.5 -> 2.5, between 20 and 0
		set.writeOutput(v, 0);
		// Halfway along the linear span from 20 to 0 is 10.
		assertEquals(10f, v.x, 1e-5);
		assertTrue(set.anyCurveActive());
		assertFalse(set.isFinished());
		set.updateCurves();             // past the end: holds the last key
		set.writeOutput(v, 0);
		assertEquals(0f, v.x, 0);
		set.resetCurves();
		assertFalse(set.anyCurveActive());
	}

	@Test
	public void repeatWrapsAndCopyRunsOnItsOwn() {
		InterpolatedCurve c = envelope(0, 1);
		c.setPosition(4f);              // 4 wraps to 1
		// With repeat and length 3, position 4 lands on key 1, whose value is 10.
		assertEquals(10f, c.getOutput(), 1e-5);
		InterpolatedCurve copy = new InterpolatedCurve(c);
		copy.start();
		copy.setSpeed(0.5f);
		// Speed 0.5 moves the copy from 1 to 1.5, halfway between 10 and 20, which gives 15. The
		// source is never started and stays at 10.
		copy.advance();
		assertEquals(15f, copy.getOutput(), 1e-5);
		assertEquals(10f, c.getOutput(), 1e-5);
		assertFalse(c.isRunning());
	}
}
