/*
 * Static tests of a segment or moving sphere against one triangle held by a SkeletonPose, whose
 * root point serves as the plane normal and bone points 0 to 2 as the corners. sweepTriangle
 * shifts the segment by the radius, meets the plane and accepts points inside the triangle or near
 * an edge; classifySweep crosses the plane, then checks each edge; sweepVertex and sweepCircle
 * test a sphere against one point. Helpers write shared static scratch vectors, and lineIntersect
 * and sweepVertex return them, so results must be copied before the next call.
 */
package com.dornetor.theatre3.collision;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.o3.skinning.SkeletonPose;

public class TriangleSweep {
    private static Vector4 scratchHit = new Vector4();
    private static Vector4 scratchSegments[] = new Vector4[3];
    public static final Vector4 axis = new Vector4();
    private static Vector4 scratchSweepPoint = new Vector4();
    private static Vector4 scratchNormal = new Vector4();
    private static Vector4 scratchEdge = new Vector4();
    private static Vector4 scratchStart = new Vector4();
    private static Vector4 scratchEnd = new Vector4();
    private static Vector4 scratchOffset = new Vector4();
    private static Vector4 scratchDelta = new Vector4();
    private static Vector4 scratchProjection = new Vector4();
    private static Vector4 scratchDirection = new Vector4();
    private static Vector4 scratchVector = new Vector4();
    private static Vector4 scratchSweepStart = new Vector4();
    private static Vector4 scratchSweepEnd = new Vector4();
    private static Vector4 scratchCopy = new Vector4();
    private static Vector4 scratchTemp = new Vector4();
    private static Vector4 scratchBase = new Vector4();
    private static Vector4 scratchResult = new Vector4();
    
    public static Vector4 sweepTriangle(Vector4 start, Vector4 end, float radius, SkeletonPose triangle, Vector4 normal_return) {
        Vector4 start_orig = start;
        Vector4 end_orig = end;
        // The plane is the one defined by the triangle's normal.
        Vector4 normal = new Vector4(triangle.getRootPoint());
        Vector4 start_normal = new Vector4(start_orig);
        Vector4 end_normal = new Vector4(end_orig);

        // Subtracting the radius-scaled normal moves the segment to the sphere's surface point
        // opposite the normal; a zero radius makes the normal zero, so the denom test below
        // returns null.
        normal.scale(radius);
        start_normal.subtract(normal);
        end_normal.subtract(normal);
        
        // Intersect the segment, offset by the radius along the normal,
        // with the triangle's plane.
        Vector4 source = new Vector4(triangle.getBonePoint(0));
        source.subtract(start_normal);
        
        Vector4 segment = new Vector4(end_normal);
        segment.subtract(start_normal);
        
        // The scaled normal sits in both numerator and denominator, so the radius cancels; denom
        // is zero when the segment runs parallel to the plane.
        float denom = Vector4.dot(segment, normal);
        if (denom == 0.0f) {
            return null;
        }
        
        // Example: unit normal (0,1,0), radius 1, corner at y=0, start y=3, end y=-1 give source
        // y=-2, segment y=-4 and intersection 0.5, so the centre stops at y=1, one radius above
        // the plane. A start already touching (intersection 0) is not reported.
        float intersection = Vector4.dot(source, normal) / denom;
        
        if (intersection > 0.0f && intersection <= 1.0f) {
            
            // Built from the unshifted segment, so this is the sphere centre at contact, flattened
            // into the plane only for the inside and edge tests.
            Vector4 intersection_point = new Vector4(end_orig);
            intersection_point.subtract(start_orig);
            intersection_point.scale(intersection);
            intersection_point.add(start_orig);
            
            projectOntoPlane(intersection_point, triangle);
            
            if (isPointInside(intersection_point, triangle)) {
                Log.info("Triangle collision");
                // The returned point is the unprojected centre; the normal is normalized again
                // because it was scaled by the radius.
                Vector4 final_point = new Vector4(end);
                final_point.subtract(start);
                final_point.scale(intersection);
                final_point.add(start);
                normal.normalize();
                normal_return.assignFrom(normal);
                return final_point;
            } else if (anyEdgeNear(intersection_point, triangle, radius)) {
                Log.info("Edge collision");
                Vector4 final_point = new Vector4(end);
                final_point.subtract(start);
                final_point.scale(intersection);
                final_point.add(start);
                normal.normalize();
                normal_return.assignFrom(normal);
                return final_point;
            }
        }
        
        return null;
    }
    
    /**
     * Moves point in place onto the plane through corner 0; the removed amount is the true normal
     * component only when the root point has unit length. Example: normal (0,1,0), corner at y=0,
     * point y=1 gives dot 1, so the point drops to y=0.
     */
    public static void projectOntoPlane(Vector4 point, SkeletonPose skeleton) {
        Vector4 normal = new Vector4(skeleton.getRootPoint());
        Vector4 projected_point = new Vector4(point);
        projected_point.subtract(skeleton.getBonePoint(0));
        
        // Remove the component of the offset along the normal.
        normal.scale(Vector4.dot(normal, projected_point));
        point.subtract(normal);
    }
    
    public static boolean anyEdgeNear(Vector4 point, SkeletonPose skeleton, float distance) {
        // Measure each edge.
        Vector4 nearest_point = new Vector4();
        for (int i = 0; i < 3; i++) {
            Vector4 to_point = new Vector4(point);
            to_point.subtract(skeleton.getBonePoint(i));
            Vector4 p2 = new Vector4(skeleton.getBonePoint((i + 1) % 3));
            Vector4 edge = p2;
            edge.subtract(skeleton.getBonePoint(i));
            edge.normalize();
            // The edge is unit length, so projection is a distance along it, clamped to a corner
            // at either end by the branches below; a point exactly distance away does not count.
            float edge_length = Vector4.distance(skeleton.getBonePoint(i), skeleton.getBonePoint((i + 1) % 3));
            float projection = Vector4.dot(edge, to_point);
            
            if (projection <= 0.0f) {
                nearest_point.copyFrom(skeleton.getBonePoint(i));
            } else if (projection >= edge_length) {
                nearest_point.copyFrom(skeleton.getBonePoint((i + 1) % 3));
            } else {
                nearest_point.copyFrom(edge);
                nearest_point.scale(projection);
                nearest_point.add(skeleton.getBonePoint(i));
            }        
            if (Vector4.distance(nearest_point, point) < distance) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isPointInside(Vector4 point, SkeletonPose skeleton) {
        // Inside points see the corners under angles summing to a full circle.
        double tolerance = 0.99;
        
        double angle_sum = 0.0;
        Vector4 p1 = new Vector4();
        Vector4 p2 = new Vector4();
        for (int i = 0; i < 3; i++) {
            p1.copyFrom(skeleton.getBonePoint(i));
            p1.subtract(point);
            p2.copyFrom(skeleton.getBonePoint((i + 1) % 3));
            p2.subtract(point);
            // A point on a corner gives zero lengths and NaN, as does a ratio pushed past 1 by
            // rounding; either counts as zero angle.
            double angle = Math.acos((double) Vector4.dot(p1, p2) / (p1.length() * p2.length()));
            if (Double.isNaN(angle)) {
                angle = 0.0;
            }
            angle_sum += angle;
        }
        // Sums of at least 1.98 pi, about 6.22 radians, pass, so points slightly outside an edge
        // still count; at an equilateral triangle's centroid each edge subtends 120 degrees.
        if (angle_sum < 2.0 * tolerance * Math.PI) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns 0 for no crossing or a crossing outside the triangle, else 1 or 2; sweep_end
     * receives the plane normal and sweep_start the crossing point.
     */
    public static int classifySweep(Vector4 start, Vector4 end, SkeletonPose triangle, Vector4 sweep_start, Vector4 sweep_end) {
        // We start with the normal of the skeleton as a plane
        sweep_end.copyFrom(triangle.getRootPoint());
        
        Vector4 source = triangle.getBonePoint(0);
        Vector4 hit = lineIntersect(source, start, end, sweep_end);
        if (hit == null) {
            return 0;
        } else {
            // Copied at once because hit is the shared scratchProjection that the next
            // lineIntersect call overwrites.
            sweep_start.copyFrom(hit);
            Vector4 b = triangle.getBonePoint(1);
            Vector4 c = triangle.getBonePoint(2);
            
            // Whether the start lies behind the plane.
            axis.copyFrom(start);
            axis.subtract(hit);
            // The triple products in separatesAlongAxis change sign when the start is on the other
            // side, so reverse negates them.
            boolean reverse = Vector4.dot(axis, sweep_end) < 0.0f;
            
            if (separatesAlongAxis(start, source, b, hit, reverse)) {
                return 0;
            }
            if (separatesAlongAxis(start, b, c, hit, reverse)){
                return 0;
            }
            if (separatesAlongAxis(start, c, source, hit, reverse)) {
                return 0;
            }
            if (reverse) {
                return 2;
            } else {
                return 1;
            }
        }
    }
    
    /**
     * Returns null when the end lies more than 2*radius beyond the start's distance from the
     * vertex. Otherwise the caller's normal receives the point returned by sweepCircle and the
     * returned vector is the shared scratch holding sweepCircle's normal, or null on a miss.
     */
    public static Vector4 sweepVertex(Vector4 vertex, Vector4 start, Vector4 end, float radius, Vector4 normal) {
        // Give up if the end is farther from the vertex than the start plus
        // twice the radius.
        float length = vertex.distanceTo(start);
        if (vertex.distanceTo(end) > 2.0f * radius + length) {
            return null;
        }
        
        Vector4 hit = sweepCircle(vertex, start, end, radius, scratchSweepPoint);
        if (hit != null) {
            normal.copyFrom(hit);
            return scratchSweepPoint;
        }
        return null;
    }
    
    /**
     * Sign of ((p - start) x (q - start)) . (hit - start), negated when reverse; positive puts hit
     * beyond the plane through start and edge p-q, so the triangle is missed.
     */
    private static final boolean separatesAlongAxis(Vector4 start, Vector4 p, Vector4 q, Vector4 hit, boolean reverse) {
        scratchStart.copyFrom(p);
        scratchStart.subtract(start);
        scratchEnd.copyFrom(q);
        scratchEnd.subtract(start);
        scratchDelta.copyFrom(scratchStart);
        scratchDelta.crossInPlace(scratchEnd);
        scratchOffset.copyFrom(hit);
        scratchOffset.subtract(start);
        float response = Vector4.dot(scratchDelta, scratchOffset);
        if (reverse) {
            response = -response;
        }
        if (response > 0.0f) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads and writes only x, y and z and returns the shared scratchProjection. A start on the
     * plane with the end off it gives null, an end on the plane gives the end, both on it give the
     * start; only a ratio is used, so the normal need not be unit length.
     */
    private static final Vector4 lineIntersect(Vector4 p, Vector4 start, Vector4 end, Vector4 normal) {
        
        // From plane equation -- point p, normal n, (x - p) . n = 0
        scratchDirection.x = start.x - p.x;
        scratchDirection.y = start.y - p.y;
        scratchDirection.z = start.z - p.z;
        
        // n . (s - p) = d1
        float dot_start = Vector4.dot(normal, scratchDirection);
        
        // Same idea for the end.
        scratchDirection.x = end.x - p.x;
        scratchDirection.y = end.y - p.y;
        scratchDirection.z = end.z - p.z;
        
        // n . (e - p) = d2
        float dot_end = Vector4.dot(normal, scratchDirection);
        
        // Both ends on the same side of the plane: no crossing.
        if (dot_start >= 0.0f && dot_end > 0.0f) {
            return null;
        }
        if (dot_start <= 0.0f && dot_end < 0.0f) {
            return null;
        }
        
        // Interpolate between s and e by |d1| / (|d1| + |d2|).
        if (dot_start < 0.0f) {
            dot_start = -dot_start;
        }
        if (dot_end < 0.0f) {
            dot_end = -dot_end;
        }
        float fraction = 0.0f;
        float sum = dot_end + dot_start;
        if (sum > 0.0f) {
            // Example: d1 = 3 and d2 = -1 become 3 and 1, so the crossing lies 3/4 of the way from
            // start to end.
            fraction = dot_start / sum;
        }
        
        scratchProjection.x = (end.x - start.x) * fraction + start.x;
        scratchProjection.y = (end.y - start.y) * fraction + start.y;
        scratchProjection.z = (end.z - start.z) * fraction + start.z;
        
        return scratchProjection;
    }
    
    /**
     * Finds the point on the line from the vertex toward the start that is exactly radius from the
     * end, strictly between vertex and start, writing the unit direction to the end into normal
     * and returning scratchResult; null when the end is farther than radius from that line.
     */
    private static final Vector4 sweepCircle(Vector4 vertex, Vector4 start, Vector4 end, float radius, Vector4 normal) {
        // Direction and length from the vertex to the start.
        scratchSweepStart.copyFrom(start);
        scratchSweepStart.subtract(vertex);
        
        float u_length = scratchSweepStart.length();
        scratchSweepStart.normalize();
        
        scratchSweepEnd.copyFrom(end);
        scratchSweepEnd.subtract(vertex);
        
        float a = Vector4.dot(scratchSweepStart, scratchSweepEnd);
        
        // Base point: the end projected onto the vertex-start line.
        scratchBase.copyFrom(vertex);
        // Scaling in place destroys the unit direction, which is why it is rebuilt before the
        // contact point is computed.
        scratchSweepStart.scale(a);
        scratchBase.add(scratchSweepStart);
        
        normal.copyFrom(end);
        normal.subtract(scratchBase);
        float pfvm = normal.length();
        if (pfvm > radius) {
            return null;
        }
        // sin(acos(x)) equals sqrt(1 - x*x), so delta is the half chord sqrt(radius^2 - pfvm^2).
        // Example: vertex at origin, start (10,0,0), end (5,3,0), radius 5 give a = 5, pfvm = 3,
        // delta = 4, distance 1, contact (1,0,0) and normal (0.8,0.6,0).
        float base_distance = (float)Math.sin((float)Math.acos(pfvm / radius));
        float delta = base_distance * radius;
        float distance = a - delta;
        
        if (distance >= u_length) {
            return null;
        }
        if (distance <= 0.0f) {
            return null;
        }
        
        // Contact point along the vertex-start direction.
        scratchSweepStart.copyFrom(start);
        scratchSweepStart.subtract(vertex);
        scratchSweepStart.normalize();
        scratchSweepStart.scale(distance);
        scratchResult.copyFrom(vertex);
        scratchResult.add(scratchSweepStart);
        
        // Normal points from the contact point to the end.
        normal.copyFrom(end);
        normal.subtract(scratchResult);
        normal.normalize();
        
        return scratchResult;
    }
}
