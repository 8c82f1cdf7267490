/*
 * Sweeps a sphere of a given radius along a segment against every triangle of a mesh, using one
 * reused SkeletonPose that is pointed at the mesh and stepped through its triangles by keyIndex.
 * Each hit comes from TriangleSweep.sweepTriangle, the hit nearest the start is kept, and its
 * normal is replaced by the normalized sum of all hit normals.
 */
package com.dornetor.theatre3.collision;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.o3.skinning.SkeletonPose;
import com.dornetor.theatre3.physics.joint.Link;

import java.util.LinkedList;

public class SweepCollector {
    private SkeletonPose triangle = new SkeletonPose();
    private Vector4 tempPoint = new Vector4();
    
    /**
     * Returns a Link whose start is the contact point and whose end is the normal filled in by the
     * sweep, or null when this triangle is missed.
     */
    private Link sweepTriangleAt(Vector4 start, Vector4 end, float radius, SkeletonPose triangle) {
        Vector4 normal = new Vector4();
        Vector4 final_point = TriangleSweep.sweepTriangle(start, end, radius, triangle, normal);
        if (final_point != null) {
            Link l = new Link(new Vector4(final_point), normal);
            return l;
        } else {
            return null;
        }
    }
    
    public Link sweepAll(Vector4 start, Vector4 end, float radius, Mesh model, Matrix4 transform) {
        Link best = null;
        Object convergence = null;
        LinkedList<Vector4> normals = new LinkedList<Vector4>();
        triangle.setSource(model, 0);
        if (transform != null) {
            triangle.setTransform(transform);
        }
        int record = 0;
        for (int i = 0; i < model.getTriangleCount(); i++) {
            triangle.keyIndex = i;
            Link l = sweepTriangleAt(start, end, radius, triangle);
            if (l != null) {
                l.index = i;
                // Every hit's normal is collected, as a copy, since the best hit's normal is overwritten below.
                normals.add(new Vector4(l.end));
                if (best != null) {
                    // Strict comparison keeps the earlier triangle when two contacts are equally
                    // far from the start.
                    if (Vector4.difference(l.start, start).length() < Vector4.difference(best.start, start).length()) {
                        best = l;
                    }
                } else {
                    best = l;
                }
                record++;
            }
        }

        
        // Cleared so a later call without a transform does not reuse this one on the shared pose.
        if (transform != null) {
            triangle.clearTransform();
        }
        if (best != null) {
            // Average the collected normals into the best hit.
            best.end.zero();
            for (Vector4 n : normals) {
                best.end.add(n);
            }
            // For two hits with normals (0,1,0) and (1,0,0) the sum (1,1,0) becomes about
            // (0.707,0.707,0).
            best.end.normalize();
            return best;
        } else {
            return best;
        }
    }
}
