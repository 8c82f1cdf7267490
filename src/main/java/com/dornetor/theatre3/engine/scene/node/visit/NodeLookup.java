/*
 * Static helpers that find named nodes under a root, check their type and log each miss.
 */
package com.dornetor.theatre3.engine.scene.node.visit;

import com.dornetor.theatre3.animation.curve.InterpolatedCurve;
import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.GroupNode;
import com.dornetor.theatre3.engine.scene.node.SceneNode;
import com.dornetor.theatre3.engine.scene.node.SkinNode;
import com.dornetor.theatre3.log.Log;

public class NodeLookup {

	/**
	 * When true, a missing transform node is created and attached instead of returning null.
	 */
	public static boolean createPlaceholders = false;

	public static Effect2 findLeaf(SceneNode node, String name) {
		SceneNode match = node.find(name);
		if (match != null && match instanceof EffectNode) {

			EffectNode leaf = (EffectNode) match;
			return leaf.getEffect();

		} else {
			Log.info("LeafNode: " + name + "   Not found!");
			return null;
		}
	}

	public static SkinNode findTransform(SceneNode node, String name) {
		return findTransformLayer(node, name, -1);
	}

	/**
	 * Layer -1 searches for name_TRANS; otherwise e.g. name Arm with layer 2 searches for
	 * Arm_LAYER2_TRANS.
	 */
	public static SkinNode findTransformLayer(SceneNode node, String name, int layer) {
		SkinNode result = null;

		SceneNode match = null;
		if (layer == -1) {
			match = node.find(name + "_TRANS");
		} else {
			match = node.find(name + "_LAYER" + layer + "_TRANS");
		}

		if (match != null && match instanceof SkinNode) {
			result = (SkinNode) match;
		} else {
			Log.info("Object: " + name + "   Not found!");
			if (createPlaceholders) {
				Log.info("Returning created placeholder...");

				// The placeholder is named without the layer part and added under node, which must
				// be a GroupNode or the cast throws.
				result = new SkinNode(name + "_TRANS");
				result.initCurves(0.0f);
				result.setCurve(1, new InterpolatedCurve(2.0f));
				((GroupNode) node).addChild(result);
			} else {
				result = null;
			}
		}

		return result;
	}

}
