/*
 * Prepares a loaded skinned mesh once for rendering. It stores the largest vertex vector length in
 * sortKey. Unless the mesh is static, it builds per-face and per-vertex normals if lit, and
 * tangent frames if also visible. It then passes every UV layer through each node's first material
 * and builds material primitives. Normals and tangents are summed over the triangles in
 * triangleIndices into buffers made by the factory. When SMOOTH_NORMALS is set and the mesh is
 * dirty, values are also averaged across vertices that share a position. calculateTangentNormals
 * reads deformNormals, so it must run after calculateNormals.
 */
package com.dornetor.theatre3.o3.lwo;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.graphics.renderer.RendererFactory;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector3;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.mesh.Model;
import com.dornetor.theatre3.mesh.NodeGroup;
import com.dornetor.theatre3.mesh.SkinnedMesh;

import java.util.Arrays;

public class NormalGeometryObject extends SkinnedMesh {

    public static boolean globalFlag = false;

    /**
     * Set at the end of processAfterLoading so later calls return at once; the static-mode return
     * below exits before it is set.
     */
    private boolean processed = false;

    public NormalGeometryObject(String name, Model model) {
        super(name, model);
    }

    public NormalGeometryObject(String name, NodeGroup nodes, RendererFactory factory) {
        super(name, nodes, factory);
    }

    /**
     * Builds an instance of this subclass from the same name, node group and factory, so copies
     * keep this class's after-loading processing.
     */
    protected Mesh createCopy() {
        return new NormalGeometryObject(name, nodes, factory);
    }

    protected void copyTo(Mesh object) {
        super.copyTo(object);
    }

    public void processAfterLoading() {
        if (processed)
            return;

        // Only depth 0 objects get radius, normals, UV filtering and primitives; other depths are
        // just marked processed.
        if (depth == 0) {
            Log.debug("processAfterLoading for object " + name);

            computeMaxRadius();
            // Static meshes keep only the radius and leave processed false, so a later call
            // computes the radius again.
            if (mode == MODE_STATIC)
                return;


            // Normals come first because calculateTangentNormals builds its frames against
            // deformNormals.
            if (lit) {
                calculateNormals();
                if (visible)
                    calculateTangentNormals();
            }

            Log.debug("Filtering uv's");


            // For every node with a first material, each UV layer's data goes through applyUv and
            // is reloaded, so with three such nodes each layer gets three calls.
            for (int i = 0; i < nodes.getNodeCount(); i++) {
                com.dornetor.theatre3.graphics.renderer.Model model = nodes.getNode(i);

                if (layers != null && model != null) {

                    for (int k = 0; k < layers.length; k++) {
                        if (model.getFirstMaterial() != null) {
                            float[] array = layers[k].getData();
                            model.getFirstMaterial().applyUv(array);
                            layers[k].reload();
                        }
                    }
                }
            }

            buildMaterialPrimitives();
        }

        Log.debug("ok");

        processed = true;
    }

    /**
     * Starts sortKey at 0 and raises it to each longer vertex vector, so lengths 5 and 1 leave 5
     * and an empty buffer leaves 0.
     */
    private void computeMaxRadius() {

        sortKey = 0;

        new Vector4();

        for (int i = 0; i < positions.getLength() / 3; i++) {
            float radius = readVertex(positions, i).length();
            if (radius > sortKey)
                sortKey = radius;
        }
    }

    /**
     * Builds a four-float tangent per vertex from UV layer 1. Each triangle's tangent and
     * bitangent directions are added to its three corners. Each summed tangent is then made
     * orthogonal to the normal, and a fourth value records the frame's handedness sign.
     */
    private void calculateTangentNormals() {

        Log.debug("Calculating tangentnormals for object " + name);

        // Without UV layer 1, no tangents buffer is created at all.
        if (layers == null || layers.length < 2 || layers[1] == null)
            return;

        // Four floats per vertex (xyz plus handedness), so 10 vertices (30 position floats) give
        // 40.
        tangents = factory.createMeshOfSize(positions.getLength() / 3 * 4);

        float tangentsVector[] = new float[positions.getLength()];
        float bitangetsVector[] = new float[positions.getLength()];

        float texture1[];

        Arrays.fill(tangentsVector, 0F);
        Arrays.fill(bitangetsVector, 0F);

        texture1 = null;

        if (layers != null && layers.length > 1 && layers[1] != null) {
            texture1 = layers[1].getData();
        }

        float positionsArray[] = positions.getData();

        // Expects triangleIndices to hold whole triangles whose indices are valid in positions (3
        // floats each) and texture1 (2 floats each).
        for (int i = 0; i < triangleIndices.length; i += 3) {
            int i1 = triangleIndices[i];
            int i2 = triangleIndices[i + 1];
            int i3 = triangleIndices[i + 2];

            float v1x = positionsArray[i2 * 3 + 0] - positionsArray[i1 * 3 + 0];
            float v1y = positionsArray[i2 * 3 + 1] - positionsArray[i1 * 3 + 1];
            float v1z = positionsArray[i2 * 3 + 2] - positionsArray[i1 * 3 + 2];

            float w1x = texture1[i2 * 2 + 0] - texture1[i1 * 2 + 0];
            float w1y = texture1[i2 * 2 + 1] - texture1[i1 * 2 + 1];

            float v2x = positionsArray[i3 * 3 + 0] - positionsArray[i1 * 3 + 0];
            float v2y = positionsArray[i3 * 3 + 1] - positionsArray[i1 * 3 + 1];
            float v2z = positionsArray[i3 * 3 + 2] - positionsArray[i1 * 3 + 2];

            float w2x = texture1[i3 * 2 + 0] - texture1[i1 * 2 + 0];
            float w2y = texture1[i3 * 2 + 1] - texture1[i1 * 2 + 1];

            // r inverts the UV-space determinant, e.g. w1=(1,0) and w2=(0,1) give 1/(1*1-0*0)=1.
            // Triangles with degenerate UVs give infinity or NaN and add nothing.
            float r = 1.0F / (w1x * w2y - w2x * w1y);
            if (Float.isInfinite(r) || Float.isNaN(r))
                continue;

            // sdir is the edge combination along increasing u and tdir along increasing v; with
            // r=1, w1=(1,0) and w2=(0,1) they reduce to v1 and v2.
            float sdirx = (w2y * v1x - w1y * v2x) * r;
            float sdiry = (w2y * v1y - w1y * v2y) * r;
            float sdirz = (w2y * v1z - w1y * v2z) * r;

            float tdirx = (w1x * v2x - w2x * v1x) * r;
            float tdiry = (w1x * v2y - w2x * v1y) * r;
            float tdirz = (w1x * v2z - w2x * v1z) * r;

            // The same unweighted direction goes to all three corners, so a shared vertex sums
            // contributions from every adjacent triangle.
            tangentsVector[i1 * 3 + 0] += sdirx;
            tangentsVector[i1 * 3 + 1] += sdiry;
            tangentsVector[i1 * 3 + 2] += sdirz;
            bitangetsVector[i1 * 3 + 0] += tdirx;
            bitangetsVector[i1 * 3 + 1] += tdiry;
            bitangetsVector[i1 * 3 + 2] += tdirz;

            tangentsVector[i2 * 3 + 0] += sdirx;
            tangentsVector[i2 * 3 + 1] += sdiry;
            tangentsVector[i2 * 3 + 2] += sdirz;
            bitangetsVector[i2 * 3 + 0] += tdirx;
            bitangetsVector[i2 * 3 + 1] += tdiry;
            bitangetsVector[i2 * 3 + 2] += tdirz;

            tangentsVector[i3 * 3 + 0] += sdirx;
            tangentsVector[i3 * 3 + 1] += sdiry;
            tangentsVector[i3 * 3 + 2] += sdirz;
            bitangetsVector[i3 * 3 + 0] += tdirx;
            bitangetsVector[i3 * 3 + 1] += tdiry;
            bitangetsVector[i3 * 3 + 2] += tdirz;
        }

        Vector3 n = new Vector3();
        Vector3 t = new Vector3();
        Vector3 t2 = new Vector3();

        float tangetNormals[] = tangents.getData();
        float trNrm[] = deformNormals.getData();

        // This subtracts the normal component from the summed tangent, e.g. n=(0,0,1) and
        // t=(1,0,1) leave (1,0,0) before normalizing.
        for (int i = 0; i < positions.getLength() / 3; i++) {
            n.set(trNrm[i * 3 + 0], trNrm[i * 3 + 1], trNrm[i * 3 + 2]);
            t.set(tangentsVector[i * 3 + 0], tangentsVector[i * 3 + 1], tangentsVector[i * 3 + 2]);

            n.normalize();
            float dot = Vector3.dot(n, t);

            n.scale(dot);
            t.subtract(n);
            t.normalize();

            tangetNormals[i * 4 + 0] = t.x;
            tangetNormals[i * 4 + 1] = t.y;
            tangetNormals[i * 4 + 2] = t.z;

            // n and t are reset because the steps above scaled and changed them; the sign is taken
            // from (n cross t) dotted with the summed bitangent.
            n.set(trNrm[i * 3 + 0], trNrm[i * 3 + 1], trNrm[i * 3 + 2]);
            t.set(tangentsVector[i * 3 + 0], tangentsVector[i * 3 + 1], tangentsVector[i * 3 + 2]);
            t2.set(bitangetsVector[i * 3 + 0], bitangetsVector[i * 3 + 1], bitangetsVector[i * 3 + 2]);
            n.cross(t);

            float dot2 = Vector3.dot(n, t2);

            // handedness of the tangent frame
            tangetNormals[i * 4 + 3] = dot2 < 0.0F ? -1.0F : 1.0F;
        }

        // reload runs on the unsmoothed tangents; smoothing below replaces the data through
        // setData.
        tangents.reload();

        // Compares every vertex with every other, so cost grows with the square of the vertex
        // count. Each tangent becomes the normalized sum of tangents at equal positions. Results
        // go to a separate array, so later vertices still read unsmoothed values. Normalizing
        // includes w, but w is then overwritten with the vertex's own handedness.
        if (O3Settings.getBoolean("SMOOTH_NORMALS") && dirty) {
            Log.info("Smoothing tangentnormals (may take a while), object " + name);

            Vector4 a1 = new Vector4();
            Vector4 a2 = new Vector4();
            Vector4 a3 = new Vector4();
            Vector4 sum = new Vector4();

            float normals[] = new float[positions.getLength() / 3 * 4];

            for (int i = 0; i < positions.getLength() / 3; i++) {
                readVertex(positions, i, a1);

                sum.x = tangetNormals[i * 4];
                sum.y = tangetNormals[i * 4 + 1];
                sum.z = tangetNormals[i * 4 + 2];
                sum.w = tangetNormals[i * 4 + 3];

                for (int j = 0; j < positions.getLength() / 3; j++) {
                    readVertex(positions, j, a2);

                    if (a1.equalsVector(a2) && i != j) {
                        a3.x = tangetNormals[j * 4];
                        a3.y = tangetNormals[j * 4 + 1];
                        a3.z = tangetNormals[j * 4 + 2];
                        a3.w = tangetNormals[j * 4 + 3];

                        sum.add(a3);
                    }
                }

                sum.normalize();
                normals[i * 4] = sum.x;
                normals[i * 4 + 1] = sum.y;
                normals[i * 4 + 2] = sum.z;
                normals[i * 4 + 3] = tangetNormals[i * 4 + 3];
            }

            tangents.setData(normals);
        }
    }

    /**
     * Replaces each vertex normal with the normalized sum of the normals of all vertices whose
     * positions match by equalsVector, its own included. Every pair is checked, so cost grows with
     * the square of the vertex count. Results go to a fresh array, so every sum uses unsmoothed
     * values and duplicates end with the same normal.
     */
    public void smoothNormals() {
        Log.info("Smoothing normals (may take a while), object " + name);

        Vector4 a1 = new Vector4();
        Vector4 a2 = new Vector4();
        Vector4 a3 = new Vector4();
        Vector4 sum = new Vector4();

        float normals[] = new float[positions.getLength()];

        for (int i = 0; i < positions.getLength() / 3; i++) {
            readVertex(positions, i, a1);
            readVertex(deformNormals, i, sum);

            for (int j = 0; j < positions.getLength() / 3; j++) {
                readVertex(positions, j, a2);

                if (a1.equalsVector(a2) && i != j) {
                    readVertex(deformNormals, j, a3);
                    sum.add(a3);
                }
            }

            sum.normalize();
            writeVertex(normals, i, sum);
        }

        deformNormals.setData(normals);
    }

    /**
     * Fills staticNormals with one flat normal per triangle at slot i/3. Fills deformNormals with
     * per-vertex sums of the unit face normals of adjacent triangles. Both buffers are reloaded
     * before optional smoothing.
     */
    private void calculateNormals() {

        Log.debug("Calculating normals for object " + name);

        deformNormals = factory.createMeshOfSize(positions.getLength());
        int staticSize = triangleIndices.length * 3;
        staticNormals = factory.createMeshOfSize(staticSize);

        Vector4 up[] = new Vector4[3];

        for (int i = 0; i < 3; i++) {
            up[i] = new Vector4();
        }

        Vector4 tmpA = new Vector4();
        Vector4 tmpB = new Vector4();
        Vector4 normal = new Vector4();

        float trSttcNrm[] = staticNormals.getData();
        float trNrm[] = deformNormals.getData();

        for (int i = 0; i < triangleIndices.length; i += 3) {
            readVertex(positions, triangleIndices[i], up[0]);
            readVertex(positions, triangleIndices[i + 1], up[1]);
            readVertex(positions, triangleIndices[i + 2], up[2]);

            // Each corner crosses its two outgoing edges (next minus j, after-next minus j), so
            // all three corners give the same face normal, e.g. (0,0,0),(1,0,0),(0,1,0) give
            // (0,0,1) at each corner.
            for (int j = 0; j < 3; j++) {
                tmpA.copyFrom(up[(j + 1) % 3]);
                tmpA.subtract(up[0 + j]);
                tmpB.copyFrom(up[(j + 2) % 3]);
                tmpB.subtract(up[0 + j]);
                normal.copyFrom(tmpA);
                normal.crossInPlace(tmpB);
                normal.normalize();

                if (j == 0) {
                    writeVertex(trSttcNrm, i / 3, normal);
                }

                // Adds to the vertex's running sum, so unless smoothing runs, deformNormals stays
                // unnormalized; tmpA is free to reuse here as scratch.
                normal.add(readVertex(deformNormals, triangleIndices[i + j], tmpA));
                writeVertex(trNrm, triangleIndices[i + j], normal);
            }
        }

        staticNormals.reload();
        deformNormals.reload();

        // Smoothing runs after both reloads and hands its result to deformNormals through setData.
        if (O3Settings.getBoolean("SMOOTH_NORMALS") && dirty) {
            smoothNormals();
        }

        Log.debug("OK");
    }

}
