/*
 * Extends the mesh with CPU skinning. Bones collect per-vertex weights; bindBones packs these into
 * fixed arrays of 16 slots per vertex and creates one joint per bone. On each render, the joints'
 * transforms are written into Renderer.boneMatrices, then positions, normals and tangents are
 * blended by weight into separate output buffers, and the render items are drawn with those
 * buffers. The source vertices are read from the render items built by buildMaterialPrimitives, so
 * that method must run first, and bones must be created after positions are set. Without bones the
 * mesh renders as a plain Mesh. Copies share the weight arrays and output buffers but build their
 * own joints on first render.
 */
package com.dornetor.theatre3.mesh;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.graphics.renderer.RenderItem;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.RendererFactory;
import com.dornetor.theatre3.graphics.renderer.VertexBuffer;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector4;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Mesh that is capable of storing data for a skinned mesh, with bones
 * and also controlling those bones to achieve the deforming
 * effect over time.
 */
public class SkinnedMesh extends Mesh
{
    /**
     * Shared by all instances; when false, tangents are not allocated, deformed or reloaded.
     */
    public static boolean deformTangents = true;
    
    public BoneRegistry boneRegistry = null;

    /**
     * Joints, one per bone in registry order, built by bindBones; null means not yet bound, which
     * loadRenderItems checks.
     */
    public LinkedList renderItems = null;
    
    public Vector morphTargets = null;

    /**
     * Both arrays hold 16 slots per vertex: slot k of vertex v is at v*16+k, with the bone index
     * in boneIndices and its weight in weights. maxInfluences is the highest slot index any vertex
     * uses, so the deform loops run from slot 0 to maxInfluences inclusive.
     */
    public float[] weights = null;
    public int[] boneIndices = null;
    protected int boneCount = 0;
    public int maxInfluences = 0;

    /**
     * Output buffers of deform, created on first use with the same lengths as their inputs and
     * then reused on later frames.
     */
    protected VertexBuffer positionBuffer = null;
    protected VertexBuffer normalBuffer = null;
    protected VertexBuffer tangentBuffer = null;
    
    /** Frame uploaded before rendering the deformed primitives */
    public static final Matrix4 identityFrame = new Setup();

    /**
     * Creates new SkinnedMesh
     * 
     * @param name Name for the mesh
     * @param nodes Node group to use
     * @param factory RendererFactory for the renderer of future use
     */
    public SkinnedMesh(String name, NodeGroup nodes, RendererFactory factory)
    {
        super(name, nodes, factory);

    }

    /**
     * Creates new SkinnedMesh
     * 
     * @param name Name for the mesh
     * @param model Model containing required data
     */
    public SkinnedMesh(String name, Model model)
    {
        super(name, model);
    }

    /**
     * The given copy must be a SkinnedMesh for these casts to hold. renderItems is cleared so the
     * copy binds its own joints on first render, while the shared, non-null weights make bindBones
     * skip rebuilding the weight arrays.
     */
    protected void copyTo(Mesh copy)
    {
        ((SkinnedMesh)copy).positionBuffer = positionBuffer;
        ((SkinnedMesh)copy).normalBuffer = normalBuffer;
        ((SkinnedMesh)copy).tangentBuffer = tangentBuffer;
        ((SkinnedMesh)copy).weights = weights;
        ((SkinnedMesh)copy).boneIndices = boneIndices;
        ((SkinnedMesh)copy).boneRegistry = boneRegistry;
        ((SkinnedMesh)copy).boneCount = boneCount;
        ((SkinnedMesh)copy).maxInfluences = maxInfluences;
        ((SkinnedMesh)copy).renderItems=null;
        
        super.copyTo(copy);
    }

    /**
     * Creates new bone to this skinned mesh
     * 
     * @param name Name of the new bone
     */
    public Bone createBone(String name)
    {
        if (boneRegistry==null)
        {
            boneRegistry = new BoneRegistry();
        }

        // Capacity equals the vertex count, so positions must be set first, and a bone can hold
        // one weight per vertex.
        Bone bone = new Bone(name, positions.getLength() / 3);
        boneRegistry.addBone(bone);
        return bone;
    }

    /**
     * Returns true if boneregistry is not null
     */
    public boolean hasBones()
    {
        // Only creating a bone sets the registry here, so this is true once createBone has run or
        // a copy has received a registry.
        if (boneRegistry!=null)
        {
            return true;
        }
        return false;
    }
    
    protected void renderPrimitives(Renderer renderer)
    {
        if (hasBones())
        {
            // Joint transforms must be in Renderer.boneMatrices before deform reads them, so this call
            // has to come first.
            loadRenderItems(renderer);

	        // deform reads the source buffers of the first render item and fills the three output
	        // buffers that are attached to each item below.
	        deform();

	        for (int i = 0; i < materialPrimitives.length; i++)
	        {
	            if (materialPrimitives[i] != null)
	            {
                    RenderItem primitive = materialPrimitives[i];
	                primitive.setTangentBuffer(positionBuffer);
	                primitive.setTexCoordBuffer(normalBuffer);
	                primitive.setExtraBuffer(tangentBuffer);
                    // Set for each item, replacing the pos transform that onRender set just before
                    // this call.
                    renderer.setModelTransform(identityFrame);
                    renderer.renderScene(nodes.getNode(primitive.getCount()));
                    renderer.loadShader(nodes.getNode(primitive.getCount()));
	                renderer.setRenderTarget(primitive);
	            }
	        }
        }
        else
        {
            super.renderPrimitives(renderer);
        }
    }

    /**
     * Deforms this skinned mesh
     */
    public void deform()
    {
        // Read from settings on every call; it decides whether blended normals and tangents are
        // scaled back to unit length.
        boolean normalizeNormals = O3Settings.getBoolean("DEFORM_NORMALIZE_NORMALS");
        Matrix4[] frames = Renderer.boneMatrices;
        int pos = 0;
        int p = 0;
        int bi = 0;
        Matrix4 m;
        Vector4 vIn = new Vector4(0, 0, 0, 1);
        Vector4 vOut = new Vector4(0, 0, 0, 0);

        Vector4 nIn = new Vector4(0, 0, 0, 1);
        Vector4 nOut = new Vector4(0, 0, 0, 0);

        Vector4 tIn = new Vector4(0, 0, 0, 1);
        Vector4 tOut = new Vector4(0, 0, 0, 0);

        // Without triangles or positions nothing is computed, but any existing output buffers are
        // still reloaded at the end.
        if (triangleIndices!=null && positions!=null)
        {
	        if (positionBuffer==null)
	        {
	            positionBuffer = factory.createMeshOfSize(positions.getLength());
	        }
	
	        if (normalBuffer==null)
	        {
	            normalBuffer = factory.createMeshOfSize(deformNormals.getLength());
	        }

	        if (tangents!=null && tangentBuffer==null && deformTangents)
	        {        
	            tangentBuffer = factory.createMeshOfSize(tangents.getLength());
	        }
	    
	        float[] vInArray = null;
	        float[] nInArray = null;
            // createPrimitive gives every item the same position buffer, so the first non-null
            // item supplies the source positions for all vertices.
            for (int i = 0; i < materialPrimitives.length; i++)
            {
                if (materialPrimitives[i]!=null)
                {
                    vInArray = materialPrimitives[i].getVertexBuffer().getData();
                    nInArray = materialPrimitives[i].getNormalBuffer().getData();
                    break;
                }
            }
	    
	        // Returns without reloading anything when no render item exists.
	        if (vInArray==null || nInArray==null)
	        {
	            return;
	        }

	        float[] vOutArray = positionBuffer.getData();
	        float[] nOutArray = normalBuffer.getData();
	        float[] tOutArray = null; 
	        if (tangentBuffer!=null)
	        {
	            tOutArray = tangentBuffer.getData();
	        }
	    
	        // For each vertex, adds up the bone-transformed position and normal, each scaled by
	        // its weight; slots with zero weight are skipped, so unused slots add nothing.
	        for (int i = 0; i < vInArray.length / 3; i++)
	        {
	            // reset out positions
	            vOut.setWithW(0, 0, 0, 0);
	            nOut.setWithW(0, 0, 0, 0);
	        
	            // read position and normal into in registers
	            vIn.x = vInArray[p];
	            vIn.y = vInArray[p + 1];
	            vIn.z = vInArray[p + 2];
	
	            nIn.x = nInArray[p];
	            nIn.y = nInArray[p + 1];
	            nIn.z = nInArray[p + 2];
	         
	            bi = i * 16;
	            // add weighted bone influences together
	            for (int b = 0; b <= maxInfluences; b++)
	            {
	                int index = boneIndices[bi];
	                float weight = weights[bi++];
	                if (weight > 0.000f)
	                {
	                    // Example: weights 0.25 on bone 0 and 0.75 on bone 1, where bone 0 is
	                    // identity and bone 1 only translates by (4,0,0), move point p to 0.25p +
	                    // 0.75(p+(4,0,0)) = p+(3,0,0).
	                    m = frames[index];
	                    float[][] mm=m.matrix;
                        // mm[3] supplies translation for positions only; the normal sums below
                        // leave it out, so normals are only rotated and scaled.
                        vOut.x += ((mm[0][0] * vIn.x + mm[1][0] * vIn.y + mm[2][0] * vIn.z + mm[3][0]) * weight);                	        
                        vOut.y += ((mm[0][1] * vIn.x + mm[1][1] * vIn.y + mm[2][1] * vIn.z + mm[3][1]) * weight);
                        vOut.z += ((mm[0][2] * vIn.x + mm[1][2] * vIn.y + mm[2][2] * vIn.z + mm[3][2]) * weight);
                    
                        nOut.x += ((mm[0][0] * nIn.x + mm[1][0] * nIn.y + mm[2][0] * nIn.z) * weight);
                        nOut.y += ((mm[0][1] * nIn.x + mm[1][1] * nIn.y + mm[2][1] * nIn.z) * weight);
                        nOut.z += ((mm[0][2] * nIn.x + mm[1][2] * nIn.y + mm[2][2] * nIn.z) * weight);
	                }
	            }
	            // normalize out normal
	            if (normalizeNormals)
	            {	            
	                nOut.normalize();
	            }
	        
	            // write out vertex position and normal to out registers
	            vOutArray[pos] = vOut.x;
	            vOutArray[pos + 1] = vOut.y;
	            vOutArray[pos + 2] = vOut.z;
	
	            nOutArray[pos] = nOut.x;
	            nOutArray[pos + 1] = nOut.y;
	            nOutArray[pos + 2] = nOut.z;
	
	            // increase indices
	            pos += 3;
	            p += 3;
	        }

	        // Tangents use four floats per vertex, so p restarts at 0 and steps by 4, while the
	        // weight slots still step by 16 per vertex. tangentBuffer exists whenever this branch
	        // runs, because it was created under the same two conditions.
	        if (tangents!=null && deformTangents)
	        {
		        p=0;
	            float[] tInArray = tangents.getData();
	            for (int i = 0; i < vInArray.length / 3; i++)
	            {
	                // reset out tangent
	                tOut.setWithW(0, 0, 0, 0);
	                // read tangent into in register (four components per tangent)
	                tIn.x = tInArray[p];
	                tIn.y = tInArray[p + 1];
	                tIn.z = tInArray[p + 2];
	                tIn.w = tInArray[p + 3];

	                bi = i * 16;
	                for (int b = 0; b <= maxInfluences; b++)
	                {
	                    int index = boneIndices[bi];
	                    float weight = weights[bi++];
	                    if (weight > 0.000f)
	                    {
	                        m = frames[index];
	                        float[][] mm=m.matrix;
	                        tOut.x += ((mm[0][0] * tIn.x + mm[1][0] * tIn.y + mm[2][0] * tIn.z) * weight);
	                        tOut.y += ((mm[0][1] * tIn.x + mm[1][1] * tIn.y + mm[2][1] * tIn.z) * weight);
	                        tOut.z += ((mm[0][2] * tIn.x + mm[1][2] * tIn.y + mm[2][2] * tIn.z) * weight);
	                    }
	                }
	                // normalize out tangent
	                if (normalizeNormals)
	                {
	                    tOut.normalize();
	                }
	                // write out tangent, keeping the input w
	                tOutArray[p] = tOut.x;
	                tOutArray[p + 1] = tOut.y;
	                tOutArray[p + 2] = tOut.z;
	                // w is copied from the input, not blended.
	                tOutArray[p + 3] = tIn.w;

	                p += 4;
	            }
	        }
        }

	    // Runs even when the deformation above was skipped, as long as the buffers exist.
	    if (positionBuffer!=null)
	    {
	        positionBuffer.reload();
	    }
	    
	    if (normalBuffer!=null)
	    {
	        normalBuffer.reload();
	    }
	    
	    if (tangentBuffer!=null && deformTangents)
	    {
	        tangentBuffer.reload();
	    }
    }
    
    /**
     * Builds the vertex weights from the bone registry (unless shared from the original) and this
     * mesh's own joints, one per bone in the same order, starting at rest. With
     * FIX_NON_WEIGHTED_VERTICES a vertex without weights follows the identity frame placed after
     * the joints.
     */
    protected void bindBones()
    {
        // A bone's position b in this array is the index stored in boneIndices and the joint slot
        // it reads; the registry keeps this order as long as no bone is added.
        Bone[] bones = boneRegistry.getBones();
        boneCount = bones.length;
        // Skipped when weights already exist, as on a copy, so only the joints are rebuilt.
        if (weights == null)
        {
            int count = positions.getLength() / 3;
            int[] used = new int[count];
            weights = new float[count * 16];
            boneIndices = new int[count * 16];
            for (int b = 0; b < bones.length; b++)
            {
                for (int w = 0; w < bones[b].getWeightCount(); w++)
                {
                    VertexWeight link = bones[b].getWeight(w);
                    // The field named boneIndex holds the vertex index that Bone.addWeight
                    // received. Each vertex keeps at most 16 weights; any further weights are
                    // dropped.
                    int v = link.boneIndex;
                    if (used[v] == 16) continue;
                    boneIndices[v * 16 + used[v]] = b;
                    weights[v * 16 + used[v]++] = link.weight;
                    // used[v]-1 is the slot just filled, so maxInfluences ends as the highest slot
                    // that any vertex fills.
                    maxInfluences = Math.max(maxInfluences, used[v] - 1);
                }
            }
            for (int v = 0; v < count; v++)
            {
                float sum = 0;
                for (int k = 0; k < used[v]; k++) sum += weights[v * 16 + k];
                // With NORMALIZE_WEIGHTS, a vertex's weights are scaled to sum to 1: 0.2 and 0.6
                // (sum 0.8) become 0.25 and 0.75.
                if (sum > 0 && O3Settings.getBoolean("NORMALIZE_WEIGHTS"))
                    for (int k = 0; k < used[v]; k++) weights[v * 16 + k] /= sum;
                // A vertex with no weights gets weight 1 on index bones.length, the slot that
                // loadRenderItems fills with identityFrame, so it keeps its rest position. Without
                // this flag its slots stay zero, and deform writes (0,0,0) for it.
                if (used[v] == 0 && O3Settings.getBoolean("FIX_NON_WEIGHTED_VERTICES"))
                {
                    boneIndices[v * 16] = bones.length;
                    weights[v * 16] = 1;
                }
            }
        }
        // Joints start with identity local transforms, in the same order as the bones.
        renderItems = new LinkedList();
        for (int b = 0; b < bones.length; b++)
        {
            com.dornetor.theatre3.graphics.renderer.Bone joint = new com.dornetor.theatre3.graphics.renderer.Bone();
            joint.boneName = bones[b].getName();
            joint.getLocalTransform().setIdentity();
            renderItems.add(joint);
        }
    }

    private void loadRenderItems(Renderer renderer)
    {
        // Binds on first render, and again after a copy has cleared renderItems.
        if (renderItems == null) bindBones();
        int i=0;
        for (Iterator it = renderItems.iterator();it.hasNext();)
        {
             com.dornetor.theatre3.graphics.renderer.Bone b = (com.dornetor.theatre3.graphics.renderer.Bone) it.next();
             // renderItems must hold fewer joints than Renderer.boneMatrices has slots.
             Renderer.boneMatrices[i++] = b.getLocalTransform();
        }
        // The slot after the last joint gets identityFrame, the target of unweighted vertices set
        // up by bindBones.
        Renderer.boneMatrices[i] = identityFrame;
    }
}
