/*
 * Finds where a plain segment first crosses a mesh, testing each triangle with
 * TriangleSweep.classifySweep through a reused SkeletonPose and returning the crossing nearest the
 * start, or null. Each hit Link holds the crossing point and the triangle's plane normal, plus an
 * active flag for a start lying behind the plane.
 */
package com.dornetor.theatre3.collision;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.o3.skinning.SkeletonPose;
import com.dornetor.theatre3.physics.joint.Link;

public class SweepQuery {
    private SkeletonPose triangle;
    /**
     * Output buffers that classifySweep fills with the crossing point and the plane normal; they
     * are refilled for every triangle.
     */
    private Vector4 start;
    private Vector4 end;

    public SweepQuery() {
        triangle = new SkeletonPose();
        start = new Vector4();
        end = new Vector4();
    }

    private Link sweepTriangle(Vector4 start, Vector4 end, SkeletonPose triangle) {
        int result = TriangleSweep.classifySweep(start, end, triangle, this.start, this.end);
        if (result != 0) {
            // Fresh vectors are built from the buffers so the next triangle does not change a Link
            // already kept.
            Link collision = new Link(new Vector4(this.start), new Vector4(this.end));
            // classifySweep returns 2 when the start is behind the plane and 1 when it is in
            // front.
            collision.active = result == 2;
            return collision;
        } else {
            return null;
        }
    }

    public Link sweep(Vector4 start, Vector4 end, Mesh mesh, Matrix4 transform) {
        Link best = null;
        Object convergence = null;
        triangle.setSource(mesh, 0);
        if (transform != null) {
            triangle.setTransform(transform);
        }
        int sweepCount = 0;
        for (int i = 0; i < mesh.getTriangleCount(); i++) {
            triangle.keyIndex = i;
            Link collision = sweepTriangle(start, end, triangle);
            if (collision != null) {
                collision.index = i;
                if (best != null) {
                    // Strict comparison keeps the earlier triangle when two crossings are equally
                    // far from the start.
                    if (Vector4.difference(collision.start, start).length() < Vector4.difference(best.start, start).length()) {
                        best = collision;
                    }
                } else {
                    best = collision;
                }
                sweepCount++;
            }
        }

        if (transform != null) {
            triangle.clearTransform();
        }
        return best;
    }
}
