/*
 * Checks skinning in the mesh and o3 skinning code without a GL window: QuietRenderer ignores
 * model transforms and scene rendering and only counts render targets. Each test first applies
 * settings from an empty Properties, since O3Settings is static. The tests bind a vertex to a bone
 * and move it, render a copied bone, bake expanded vertex data through MeshBaker, and read a
 * transformed point from SkeletonPose.
 */
package com.dornetor.theatre3.mesh;

import static org.junit.Assert.*;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.graphics.renderer.RenderItem;
import com.dornetor.theatre3.graphics.renderer.VertexBuffer;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.o3.renderer.jogl.JoglFloatData;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.skinning.MeshBaker;
import com.dornetor.theatre3.o3.skinning.SkeletonPose;

import java.util.Properties;

import org.junit.Test;

public class SkinningTest {

	/** Draws nothing, so the mesh can render without a GL window. */
	static class QuietRenderer extends JoglRenderer {
		/**
		 * Counts setRenderTarget calls; the tests read it as the number of draws.
		 */
		int drawn = 0;
		public void setModelTransform(Matrix4 m) { }
		public void renderScene(com.dornetor.theatre3.graphics.renderer.Model m) { }
		public void setRenderTarget(RenderItem item) { drawn++; }
	}

	/** Job 23: a weight map binds a vertex to a joint, and moving the joint moves the vertex. */
	@Test
	public void jointMovesWeightedVertexOnly() {
		O3Settings.applySetup(new ConfigLoader(new Properties()));
		QuietRenderer r = new QuietRenderer();
		NodeGroup nodes = new NodeGroup();
		nodes.add(r.createScene());
		SkinnedMesh mesh = new SkinnedMesh("skin", nodes, r);
		// Three vertices of three floats: (0,0,0), (1,0,0) and (0,1,0).
		mesh.setPositions(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		mesh.deformNormals = r.createMeshFromArray(new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1 });
		mesh.triangleIndices = new int[] { 0, 1, 2 };
		mesh.materialIds = new int[] { 0 };
		// Binds only vertex 1 to the bone.
		mesh.createBone("arm").addWeight(1, 0.5f); // normalised to 1
		mesh.buildMaterialPrimitives();

		mesh.onRender(r, new Setup());
		// The bone is taken from renderItems after the first render.
		com.dornetor.theatre3.graphics.renderer.Bone joint = (com.dornetor.theatre3.graphics.renderer.Bone) mesh.renderItems.getFirst();
		assertEquals("arm", joint.boneName);
		// Moving the joint 2 along z takes vertex 1 from (1,0,0) to (1,0,2); vertices 0 and 2 have
		// no weight and stay put.
		joint.getLocalTransform().setTranslation(0, 0, 2);
		mesh.onRender(r, new Setup());

		float[] out = mesh.positionBuffer.getData();
		assertArrayEquals(new float[] { 0, 0, 0, 1, 0, 2, 0, 1, 0 }, out, 1e-5f);
		// One count for each of the two renders.
		assertEquals(2, r.drawn);
	}

	/** A copied bone has no leaf yet, so it renders nothing, even with a default context set. */
	@Test
	public void copiedBoneWithoutLeafRendersNothing() {
		O3Settings.applySetup(new ConfigLoader(new Properties()));
		QuietRenderer r = new QuietRenderer();
		// Static, so it is cleared in the finally block whatever the render does.
		com.dornetor.theatre3.graphics.renderer.Bone.defaultContext = new SkinnedMesh("context", new NodeGroup(), r);
		try {
			new com.dornetor.theatre3.graphics.renderer.Bone(new com.dornetor.theatre3.graphics.renderer.Bone()).onRender(r, new Setup());
		} finally {
			com.dornetor.theatre3.graphics.renderer.Bone.defaultContext = null;
		}
		assertEquals(0, r.drawn);
	}

	/** The renderer's own vertex data grows when baking expands the indices. */
	@Test
	public void bakerExpandsRendererVertexData() {
		O3Settings.applySetup(new ConfigLoader(new Properties()));
		MeshBaker baker = new MeshBaker();
		baker.setVertexBuffer(new QuietRenderer().createMeshFromArray(new float[] { 1, 2, 3, 4, 5, 6 }));
		baker.setIndices(new int[] { 1, 0, 1 });
		baker.bake();
		// Indices {1,0,1} turn two 3-float vertices into three, 4,5,6,1,2,3,4,5,6, so float 8 is
		// vertex 1's last value, 6.
		assertEquals(6f, ((JoglFloatData) baker.getVertexBuffer()).getFloatBuffer().get(8), 0);
	}

	@Test
	public void bakerExpandsIndicesAndPoseReadsTransformedCorners() {
		O3Settings.applySetup(new ConfigLoader(new Properties()));
		QuietRenderer r = new QuietRenderer();
		MeshBaker baker = new MeshBaker();
		baker.setVertexBuffer(new VertexBuffer(new float[] { 1, 2, 3, 4, 5, 6 }) {
			// setData keeps the array it is given, which getData below returns.
			public void setData(float[] d) { data = d; }
			public VertexBuffer copy() { return null; }
		});
		baker.setIndices(new int[] { 1, 0, 1 });
		baker.bake();
		assertArrayEquals(new float[] { 4, 5, 6, 1, 2, 3, 4, 5, 6 }, baker.getVertexBuffer().getData(), 0);

		SkinnedMesh skeleton = new SkinnedMesh("bones", new NodeGroup(), r);
		skeleton.setPositions(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		skeleton.triangleIndices = new int[] { 0, 1, 2 };
		SkeletonPose pose = new SkeletonPose(skeleton);
		Matrix4 m = new Setup();
		m.setTranslation(0, 3, 0);
		pose.setTransform(m);
		// A translation alone leaves the pose unscaled.
		assertFalse(pose.scaled);
		// The pose moves vertex 1, (1,0,0), by (0,3,0), giving (1,3,0).
		assertEquals(3f, pose.getBonePoint(1).y, 0);
		assertEquals(1f, pose.getBonePoint(1).x, 0);
	}
}
