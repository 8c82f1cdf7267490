/*
 * Holds the triangle geometry of one mesh, turns it into render items with one per node of a
 * NodeGroup, and draws them in either an opaque pass or an alpha pass. Vertex data lives in
 * VertexBuffers made by the RendererFactory. buildMaterialPrimitives splits triangleIndices by
 * materialIds into one index list per node, and createPrimitive wraps each list with the buffers
 * that node needs. Positions, triangleIndices and materialIds must be set before
 * buildMaterialPrimitives runs, and it must run before onRender, onDraw or updatePrimitives.
 * Animation calls pass straight to the NodeGroup, and copy() makes a new mesh that shares this
 * one's node group, arrays and buffers.
 */
package com.dornetor.theatre3.mesh;

import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.GridCollider;
import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.graphics.renderer.RenderItem;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.RendererFactory;
import com.dornetor.theatre3.graphics.renderer.VertexBuffer;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;

public class Mesh implements Effect2
{
    public boolean visible = false;
    
    public boolean dirty = false;

    public String name = null;

    /**
     * One render item per node index of the NodeGroup, filled by buildMaterialPrimitives. A slot
     * stays null when no triangle uses that node, and every loop over this array skips null slots.
     */
    public RenderItem[] materialPrimitives = null;

    public int[] indices = null;

    /**
     * A render item's count holds the index of the node in this group that it is drawn with.
     */
    protected NodeGroup nodes = null;

    protected RendererFactory factory = null;

    /**
     * Selects the pass: when true the mesh draws only in onDraw, and when false only in onRender.
     */
    protected boolean alpha = false;

    /** Mesh primary vertex positions */
    public VertexBuffer positions = null;

    /** Mesh vertex normals (used for deformation) */
    public VertexBuffer deformNormals = null;

    /** Mesh tangents */
    public VertexBuffer tangents = null;

    /** Mesh vertex normals (static models) */
    public VertexBuffer staticNormals = null;
    
    /**
     * Extra per-vertex buffers, each sized at two floats per vertex by createLayers, with the
     * matching name in layerNames at the same index.
     */
    public VertexBuffer [] layers = null;
    
    public String [] layerNames = null;
    
    /**
     * Three vertex indices per triangle, read in groups of three by getTriangleCount and
     * buildMaterialPrimitives.
     */
    public int[] triangleIndices = null;

    /**
     * One node index per triangle, so its length must equal the triangle count; triangle j goes to
     * the render item of node materialIds[j].
     */
    public int[] materialIds = null;

    /**
     * Of the two modes, only MODE_STATIC changes behaviour in this class: updatePrimitives then
     * does nothing.
     */
    public static int MODE_DYNAMIC = 0;
    public static int MODE_STATIC = 1;

    private Vector4 origin = null;
    
    public int mode = MODE_DYNAMIC;
    
    public float sortKey = 0;

    public boolean lit = true;
    
    public boolean forceLayers = false;
    
    /**
     * Counts copy generations: copyTo gives the copy a depth one higher, so a copy of a copy has
     * depth 2.
     */
    protected int depth = 0;
    
    /**
     * No method sets these private flags, so onRender and onDraw take the direct render path and
     * log nothing.
     */
    private static boolean traceEnabled = false;
    
    private static boolean useVisitor = false;
    
    /**
     * Creates new Mesh using given model as source of data
     * 
     * @param name Name of the mesh
     * @param model Model containing data for the mesh
     */
    public Mesh(String name, Model model)
    {
        // Takes the model's root group and factory, so meshes built from the same model share one
        // NodeGroup.
        nodes = model.root;
        factory = model.renderer;
        this.name = name;
    }

    /**
     * Creates new Mesh using node group parameter as source for data
     * 
     * @param name
     * @param nodes
     * @param factory
     */
    protected Mesh(String name, NodeGroup nodes, RendererFactory factory)
    {
        this.nodes = nodes;
        this.factory = factory;
        this.name = name;
    }

    public boolean hasLayers()
    {
        if (layers==null)
        {
            return false;
        }
        return true;
    }
    
    public void setPositions(float[] data)
    {
        positions = factory.createMeshFromArray(data);
    }
    
    /**
     * createLayers fills slot 0 only when no layers exist yet; the next line puts a fresh buffer
     * of the same size in slot 0 either way, so an existing layers array keeps its length and
     * names.
     */
    public void initDefaultLayer()
    {
        createLayers(1);
        layers[0]=factory.createMeshOfSize((positions.getLength()*2)/3);
    }

    /**
     * Does nothing if layers already exist, whatever count is given. Each buffer holds two floats
     * per vertex: 30 position floats are 10 vertices, so (30*2)/3 gives 20. Positions must be set
     * first.
     */
    public void createLayers(int count)
    {
        if (layers==null)
        {
            layers = new VertexBuffer[count];
            layerNames = new String[count];
            for (int i=0;i<count;i++)
            {
                layers[i] = factory.createMeshOfSize((positions.getLength()*2)/3);
                layerNames[i]="DEFAULT_LAYER"+i;
            }
        }
    }
    
    /**
     * Returns nodegroup used by this mesh
     */
    public NodeGroup getNodes()
    {
        return nodes;
    }

    /**
     * Returns number of triangles in this mesh
     */
    public int getTriangleCount()
    {
        return triangleIndices.length / 3;
    }

    /**
     * Returns the position of the given vertex (helper method)
     * 
     * @param index Vertex index
     */
    public Vector4 getPosition(int index)
    {
        // Positions are packed as x,y,z per vertex, so vertex 4 reads entries 12, 13 and 14.
        float x = positions.getData()[index * 3];
        float y = positions.getData()[index * 3 + 1];
        float z = positions.getData()[index * 3 + 2];
        return new Vector4(x, y, z);
    }
    
    /**
     * Sets the mesh origin coordinates
     */
    public void setOrigin(Vector4 origin)
    {
        this.origin = origin;
    }

    /**
     * Allocates a new vector on each call; the three-argument form lets a caller reuse one.
     */
    protected Vector4 readVertex(VertexBuffer vb, int vertex)
    {
        Vector4 out = new Vector4();
        return readVertex(vb,vertex,out);
    }

    protected Vector4 readVertex(VertexBuffer vb, int vertex, Vector4 out)
    {
        float[] p = vb.getData();
        int pi = vertex * 3;
        out.set(p[pi],p[pi+1],p[pi+2]);
        return out;
    }
    
    /**
     * Writes the same stride-3 x,y,z layout that readVertex reads.
     */
    protected void writeVertex(float[] buf, int i, Vector4 v)
    {
        buf[i*3]=v.x;
        buf[i*3+1]=v.y;
        buf[i*3+2]=v.z;
    }

    /**
     * updates primitive that represents mesh to renderer
     */
    public void updatePrimitives()
    {
        // Static meshes never update their render items, and nothing happens before
        // buildMaterialPrimitives has run.
        if (mode==MODE_STATIC || materialPrimitives == null)
        {
            return;
        }
        for (int i = 0; i < materialPrimitives.length; i++)
        {
            if (materialPrimitives[i] == null)
            {
                continue;
            }
            materialPrimitives[i].update();
        }
    }
    
    /**
     * stage is the node index: it picks the node's model, and setCount stores it in the item so
     * renderPrimitives and the visitor path can find that node again.
     */
    protected RenderItem createPrimitive(int stage, int[] indices, int[] trisOfPrim)
    {
        com.dornetor.theatre3.graphics.renderer.Model model = nodes.getNode(stage);

        // The last argument asks for layer support only when the node has a material or
        // forceLayers is set and layers exist, the same test that decides below whether layers are
        // attached.
        RenderItem prim = factory.createRenderTarget(positions.getLength() / 3, indices.length, lit,(model.getFirstMaterial() != null || forceLayers) && hasLayers());

        prim.setVertexBuffer(positions);
        prim.setIndices(indices);
        prim.setCount(stage);

        if ((model.getFirstMaterial() != null || forceLayers) && layers!=null)
        {
	        prim.allocate(layers.length);
	        for (int i=0;i<layers.length;i++)
	        {
	            prim.setBuffer(layers[i],layerNames[i],i);
	        }
        }

        // For lit meshes, a node of priority 0 gets the static normals and the per-index triangle
        // numbers built by buildMaterialPrimitives; any other priority gets the deform normals
        // and, if present, the tangents through setColorBuffer.
        if (lit==true)
        {
	        if (model.getPriority()==0)
	        {
	            prim.setNormalBuffer(staticNormals);
	            prim.setBoneIndices(trisOfPrim);
	        }
	        else
	        {
	            prim.setNormalBuffer(deformNormals);
	            if (tangents!=null)
	            {
                    prim.setColorBuffer(tangents);
                }
            }
        }

        prim.markDirty();
        return prim;
    }
    
    protected void renderPrimitives(Renderer renderer)
    {
        // materialPrimitives must already be built; for each item, the node stored in its count is
        // passed to renderScene and loadShader before the item becomes the render target.
        for (int i = 0; i < materialPrimitives.length; i++)
        {
            if (materialPrimitives[i] != null)
            {       
                renderer.renderScene(nodes.getNode(materialPrimitives[i].getCount()));
                renderer.loadShader(nodes.getNode(materialPrimitives[i].getCount()));
                renderer.setRenderTarget(materialPrimitives[i]);
            }
        }
    }
    
    /**
     * Renders this mesh to given renderer. 
     * 
     * @param renderer Renderer to be used
     */
    public void onRender(Renderer renderer, Matrix4 pos)
    {
        // Alpha meshes draw only in onDraw and the rest only here, so each mesh appears in
        // exactly one pass. buildMaterialPrimitives must have run first.
        if (alpha==true)
        {
            return;
        }
        
        // Visitor path: each item is queued with the transform and its own node, instead of one
        // model transform being set for all items.
        if (useVisitor && renderer instanceof JoglRenderer)
        {
            for (int i = 0; i < materialPrimitives.length; i++)
            {
                if (materialPrimitives[i] !=null)
                {
                    ((JoglRenderer) renderer).enqueue(materialPrimitives[i],pos,nodes.getNode(materialPrimitives[i].getCount()));
                }
            }
        }
        else
        {
	        // The transform is set once, before the items, so it applies to all of them;
	        // SkinnedMesh replaces it for each item.
	        renderer.setModelTransform(pos);
	        renderPrimitives(renderer);
        
	        if (traceEnabled)
	        {
	            Log.info("Rendering "+name);
	        }
        }
    }    

    /**
     * Renders alpha pass for this mesh to given renderer
     * 
     * @param renderer Renderer to be used
     */
    public void onDraw(Renderer renderer, Matrix4 pos)
    {
        // Mirror of onRender: non-alpha meshes skip this pass.
        if (alpha==false)
        {
            return;
        }
        
        if (useVisitor && renderer instanceof JoglRenderer)
        {
            for (int i = 0; i < materialPrimitives.length; i++)
            {
                if (materialPrimitives[i] !=null)
                {
                    ((JoglRenderer) renderer).enqueue(materialPrimitives[i],pos,nodes.getNode(materialPrimitives[i].getCount()));
                }
            }
        }
        else
        {            
            renderer.setModelTransform(pos);
            renderPrimitives(renderer);
        
            if (traceEnabled)
            {
                Log.info("Rendering alpha "+name);
            }
        }
    }
    
    /**
     * Applies node group frames
     * 
     * @param global Global matrix
     */
    public void update(Matrix4 global)
    {
        nodes.update(global);
    }

    /**
     * Ends node group frames
     */
    public void resume()
    {
        nodes.resume();
    }

    /**
     * Advances node group animations with given amount of time
     * 
     * @param msPerTick Milliseconds to advance
     */
    public void setSpeed(float msPerTick)
    {
        // Each non-null node of the group receives this value through setTime.
        nodes.setSpeed(msPerTick);
    }
    
    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#reset()
     */
    public void reset()
    {
        nodes.reset();
    }
    
    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#pause()
     */
    public void pause()
    {
        nodes.pause();
    }
    
    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#setPosition(float)
     */
    public void setPosition(float tickOffset)
    {
        nodes.setPosition(tickOffset);
    }
    
    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#isPlaying()
     */
    public boolean isPlaying()
    {
        return nodes.isPlaying();
    }

    protected Mesh createCopy()
    {
        // The new mesh shares this mesh's NodeGroup; overriding this lets copy() build another
        // type before copyTo fills it.
        return new Mesh(name,nodes,factory);
    }
    
    protected void copyTo(Mesh copy)
    {
	    // Arrays and buffers are assigned by reference, not cloned, so changes to their contents
	    // through one mesh show in its copies.
	    copy.materialPrimitives = materialPrimitives;
	    copy.alpha = alpha;
	
	    copy.positions = positions;
	    copy.deformNormals = deformNormals;
	    copy.tangents = tangents;
	    copy.staticNormals = staticNormals;
	    
	    copy.triangleIndices = triangleIndices;
	    copy.materialIds = materialIds;
	    
	    copy.origin = origin;
	    copy.mode = mode;
	    copy.sortKey  = sortKey ;
	    copy.lit = lit;
	    copy.forceLayers = forceLayers;
	    
	    if (layers==null)
	    {
	        copy.layers = null;
	    }
	    else
	    {
	        copy.layers = layers; 
	    }
	    if (layerNames==null)
	    {
	        copy.layerNames = null;
	    }
	    else
	    {
	        copy.layerNames = layerNames; 
	    }
	    
	    copy.depth = depth+1;
    }
    
    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#copy()
     */
    public final Effect2 copy()
    {
	    // Fixed order: createCopy makes the object, then copyTo, which subclasses extend, fills
	    // it.
	    Mesh copy = createCopy();
	    
	    copyTo(copy);
	    
	    return copy;
    }

    /**
     * Builds a primitive for each material group if needed
     */
    public void buildMaterialPrimitives()
    {
        // One slot per node. The scratch arrays are as long as triangleIndices, which is enough
        // because the entries gathered for one node can never exceed that total.
        materialPrimitives = new RenderItem[nodes.getNodeCount()]; 
        int[] indices = new int[triangleIndices.length];
        int[] trisOfPrim = new int[triangleIndices.length];
        Log.debug("parsing triangle arrays for object materials");
        for (int i=0;i<nodes.getNodeCount();i++)
        {
            // Worked case: materialIds {0,1,0} with nine indices gives node 0 indices t0..t2 and
            // t6..t8 with trisOfPrim {0,0,0,2,2,2}, and node 1 indices t3..t5 with {1,1,1}.
            int a=0;
            for (int j=0;j<materialIds.length;j++)
            {
                if (materialIds[j]!=i)
                {
                    continue;
                }
                // each index entry remembers the triangle it came from
                for (int k=0;k<3;k++)
                {
                    indices[a]=triangleIndices[j*3+k];
                    trisOfPrim[a]=j;
                    a++;
                }
            }
            Log.debug("material "+i+" indices "+a);
            // Nodes with no triangles keep a null slot. Otherwise the filled part of each scratch
            // array is copied into an array of exact size, because the scratch arrays are
            // overwritten for the next node.
            if (a>0)
            {
                int [] tmpInds = new int[a];
                for (int m=0;m<a;m++)
                {
                    tmpInds[m]=indices[m];
                }
                
                int [] tmpTris = new int[a];
                for (int m=0;m<a;m++)
                {
                    tmpTris[m]=trisOfPrim[m];
                }
                RenderItem prim = createPrimitive(i,tmpInds,tmpTris);
                materialPrimitives[i]=prim;
            }
        }
    }
    
    public boolean isDynamic()
    {
        // Always true for meshes, unlike NodeGroup, which returns false.
        return true;
    }
    
    public Collider newState()
    {
        return new GridCollider(this);
    }
    
    public RendererFactory getFactory()
    {
        return factory;
    }
}
