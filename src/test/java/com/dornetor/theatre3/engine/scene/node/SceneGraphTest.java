/*
 * Builds small node trees and checks what the time and transform passes leave in each node's
 * bounds matrix. The first test puts a timeline under a material node offset by (0, 5, 0), adds a
 * switch with its second child selected, and checks lookups by name. It then checks that the
 * offset reaches the timeline node and that the unselected child is left untouched. The other
 * tests cover placeholder transforms from NodeLookup, a camera node scaling its subtree, a copied
 * switch with nothing selected, and the perspective matrix.
 */
package com.dornetor.theatre3.engine.scene.node;

import static org.junit.Assert.*;

import com.dornetor.theatre3.engine.scene.node.visit.NodeLookup;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Projection;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.o3.sound.SoundTimeline;

import org.junit.Test;

public class SceneGraphTest {

	/** Job 18: transform and time passes over group, material (wrapper) and switch nodes, lookup by name. */
	@Test
	public void passesReachActiveNodes() throws Exception {
		SoundTimeline timeline = new SoundTimeline(10);

		GroupNode root = new GroupNode("root");
		MaterialNode moved = new MaterialNode("moved", new com.dornetor.theatre3.render3d.scene.SceneNode(new Vector4(0, 5, 0)));
		EffectNode cue = new EffectNode("cue", timeline);
		moved.setChild(cue);
		SwitchNode options = new SwitchNode("options");
		EffectNode first = new EffectNode("first", new SoundTimeline());
		EffectNode second = new EffectNode("second", new SoundTimeline());
		options.addChild(first);
		options.addChild(second);
		options.selectChild(1);
		root.addChild(moved);
		root.addChild(options);

		// findLeaf matches "CUE" against the node named "cue" and returns the timeline that node
		// holds, not the node itself.
		assertSame(timeline, NodeLookup.findLeaf(root, "CUE"));
		// find also reaches the unselected switch child, so lookup ignores the selection.
		assertSame(first, root.find("first"));
		assertSame(options, root.find("options"));
		// With createPlaceholders off, an unknown transform name gives null.
		assertNull(NodeLookup.findTransform(root, "arm"));

		root.step();          // starts the timelines
		root.update(0.6f);    // step per transform pass
		root.applyTransform(new Setup(), null);

		// Row 3 holds the translation, so the (0, 5, 0) offset of moved shows up at [3][1].
		assertEquals(5f, cue.getBounds().matrix[3][1], 0);
		// The selected option gets an identity transform, with 1 on the diagonal.
		assertEquals(1f, second.getBounds().matrix[0][0], 0);
		assertEquals(0f, first.getBounds().matrix[0][0], 0); // inactive option gets no transform
	}

	@Test
	public void lookupCreatesPlaceholderTransform() {
		GroupNode root = new GroupNode("root");
		// createPlaceholders is static; the finally resets it so later tests do not get
		// placeholders.
		NodeLookup.createPlaceholders = true;
		try {
			SkinNode arm = NodeLookup.findTransform(root, "arm");
			EffectNode leaf = new EffectNode("leaf");
			arm.setChild(leaf);
			// The placeholder is added under root, named with the _TRANS suffix.
			assertSame(arm, root.find("arm_TRANS"));
			root.applyTransform(new Setup(), null);
			// The placeholder's own transform moves its child to y = 2.
			assertEquals(2f, leaf.getBounds().matrix[3][1], 1e-5);
		} finally {
			NodeLookup.createPlaceholders = false;
		}
	}

	@Test
	public void cameraNodePlacesSubtreeByItsOwnCamera() {
		// The factor 2 given to the camera node ends up as the leaf's [1][1] scale.
		CameraNode billboard = new CameraNode("billboard", new Camera(null) {}, 2f);
		EffectNode leaf = new EffectNode("leaf");
		billboard.setChild(leaf);
		billboard.applyTransform(new Setup(), null);
		assertEquals(2f, leaf.getBounds().matrix[1][1], 1e-5);
	}

	@Test
	public void copyOfSwitchWithoutActiveChildShowsNothing() {
		SwitchNode options = new SwitchNode("options");
		options.addChild(new EffectNode("first"));
		// The copy has no selected child, so applyTransform reaches none of them and the child's
		// bounds stay zero.
		SwitchNode dup = (SwitchNode) options.copy();
		dup.applyTransform(new Setup(), null);
		assertEquals(0f, ((EffectNode) dup.find("first")).getBounds().matrix[0][0], 0);
	}

	@Test
	public void cameraPerspective() {
		// A camera's projection: fov in radians (the default pi/2), near 1, far 1000 as JoglCamera sets them
		Matrix4 m = new Matrix4();
		// The aspect ratio argument is 1, so the x and y scales are equal.
		Projection.setPerspective(m, Math.PI / 2, 1, 1, 1000);
		assertEquals(1f, m.matrix[1][1], 1e-5);            // 45 degrees up: tan = 1
		// The depth term is (far + near) / (near - far), here 1001 / -999.
		assertEquals(-1001f / 999f, m.matrix[2][2], 1e-5); // depth: near maps to -1, far to 1
	}
}
