/*
 * Collides moving points and spheres against a mesh placed by this collider's matrix, using a
 * sweep query for points and a sweep collector for spheres. Point hits can be gated by a texture
 * lookup: a small grid around the hit is mapped to texture coordinates through a SkeletonPose
 * bound to the hit index, and the sampled colours are compared per channel with a limit vector.
 */
package com.dornetor.theatre3.engine.scene.collide;

import com.dornetor.theatre3.collision.SweepCollector;
import com.dornetor.theatre3.collision.SweepQuery;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.o3.skinning.SkeletonPose;
import com.dornetor.theatre3.physics.joint.Link;

public class GridCollider extends Collider {

	private SweepQuery hitTester = new SweepQuery();
	private SweepCollector sampler = new SweepCollector();
	private SkeletonPose voxelSet = new SkeletonPose();
	private Mesh mesh = null;

	private int mode = 0;
	private Vector4 limit = null;
	private int samples = 1;
	private float cellSize = 0.0f;
	private int layer = 0;
	private Vector4 cellCenter = new Vector4();
	private Vector4 samplePoint = new Vector4();


	/**
	 * Shared by every GridCollider; sampleAt returns this object, so each call overwrites the last
	 * result.
	 */
	private static Vector4 scratchPoint = new Vector4();

	public GridCollider(Mesh mesh) {
		this.mesh = mesh;
	}

	public Collider copy() {
		GridCollider copy = new GridCollider(mesh);
		copy.copyFrom(this);
		return copy;
	}

	private void copyFrom(GridCollider collider) {
		super.copyFrom(collider);
		this.configure(collider.mode, collider.limit, collider.layer, collider.samples, collider.cellSize);
	}

	/**
	 * The limit vector is kept by reference, not copied.
	 */
	public void configure(int mode, Vector4 limit, int layer, int samples, float cellSize) {
		this.mode = mode;
		this.limit = limit;
		this.layer = layer;
		this.samples = samples;
		this.cellSize = cellSize;
	}

	public float getRadius() {
		return mesh.sortKey;
	}

	public Link collideWithNull(NullCollider nullCollider, Transform transform) {

		// Skips the sweep when the point starts farther away than sortKey plus its movement, e.g.
		// key 10, movement 3, gap 14 returns null.
		if (getTransform().getPosition().distanceTo(transform.getPrevPosition()) > mesh.sortKey + transform.distance())
			return null;

		Link link = hitTester.sweep(transform.getPrevPosition(), transform.getPosition(), mesh, getTransform().getMatrix());

		if (link != null) {

			// Mode 1 keeps the hit only if some sample exceeds the limit; other non-zero modes
			// keep none, since sampleGrid then returns false.
			if (mode != 0)
				if (!sampleGrid(link))
					link = null;
		}

		return link;
	}

	public Link collideWithSphere(SphereCollider sphereCollider, Transform transform) {
		return sampler.sweepAll(transform.getPrevPosition(), transform.getPosition(), sphereCollider.getRadius(), mesh, getTransform().getMatrix());
	}

	private boolean sampleGrid(Link link) {

		voxelSet.setSource(mesh, link.index);
		voxelSet.setTransform(getMatrix());

		samplePoint.copyFrom(link.start);
		boolean passed = true;

		// Walks a samples by samples grid over a cellSize square starting half a cell below
		// link.start in x and y, z unchanged; cellSize 1 and samples 2 give offsets -0.5 and 0.
		// Stops at the first failing sample.
		for (int y = 0; y < samples && passed; ++y) {
			for (int x = 0; x < samples && passed; ++x) {

				samplePoint.x = link.start.x - cellSize * 0.5f + cellSize / samples * x;
				samplePoint.y = link.start.y - cellSize * 0.5f + cellSize / samples * y;

				Vector4 cellPoint = sampleAt(samplePoint, mesh, layer);

				if (mode == 1) {   // MAX MODE
					if (cellPoint.x > limit.x)
						passed = false;
					if (cellPoint.y > limit.y)
						passed = false;
					if (cellPoint.z > limit.z)
						passed = false;
					if (cellPoint.w > limit.w)
						passed = false;
				} else if (mode == 0) { // MIN MODE
					if (cellPoint.x < limit.x)
						passed = false;
					if (cellPoint.y < limit.y)
						passed = false;
					if (cellPoint.z < limit.z)
						passed = false;
					if (cellPoint.w < limit.w)
						passed = false;
				}

				if (passed == false) {
					// Copied because cellPoint is the shared scratch vector.
					link.pivot = new Vector4(cellPoint);
				}
			}
		}

		// True means some sample broke the limit, which collideWithNull keeps as a hit.
		if (passed)
			return false;
		else
			return true;
	}

	private Vector4 sampleAt(Vector4 point, Mesh mesh, int layer) {

		Vector2 uvs = voxelSet.computeBlend(point, layer);
		Texture voxels = mesh.getNodes().getNode(0).getFirstMaterial();

		// Clamped to 0..0.99 so the lookup stays inside the texture.
		uvs.max(0, 0);
		uvs.min(0.99f, 0.99f);

		voxels.sampleColor(uvs, scratchPoint);

		return scratchPoint;
	}

}
