/*
 * Holds a 2D mesh as flat x,y coordinate pairs, shared by faces whose index lists point into that
 * array at even offsets. buildEdgeMatrix marks vertex pairs used by exactly one face and hands the
 * matrix to every face. transform writes transformed coordinates into one cached duplicate, which
 * shares screen coordinates and edges but owns its coordinates and materials. Faces can be
 * depth-sorted in place, and draw renders them in array order, so sorting first sets the render
 * order.
 */
package com.dornetor.theatre3.model;

import com.dornetor.theatre3.graphics.PixelBuffer;
import com.dornetor.theatre3.math.Matrix33;
import com.dornetor.theatre3.math.Vector2;

public class Mesh2 {
    public Mesh[] faces; // Array of Faces (graphics components)
    public float[] coords = null;
    public float[] screenCoords = null;
    /**
     * Sort key read by Scene.sortMeshesByOrder; lower values move toward the front of the scene's
     * array.
     */
    public int order;
    
    // edges stores a boolean value for every pair of vertices,
    // indicating whether the pair forms an edge used by exactly one face
    public boolean edges[][]; 

    // Sort direction used by sortFacesByDepth
    static public boolean sortDescending = false;

    /**
     * Single reused copy returned by duplicate and transform; callers share it, so each call
     * overwrites what earlier callers received.
     */
    private Mesh2 cachedCopy = null;

    private Vector2 scratchPoint = new Vector2();

    // Constructor
    public Mesh2(int numFaces) {
        faces = new Mesh[numFaces];
    }

    /**
     * coords is allocated only on the first call, while edges is replaced on every call, so a
     * later call with a different count resizes edges but not coords.
     */
    public void allocate(int numVertices) {
        if (coords == null) {
            coords = new float[numVertices * 2]; 
        }
        // allocate edges matrix
        edges = new boolean[numVertices][numVertices];
    }
    
    public void allocateScreenCoords() {
        if (screenCoords == null)
            screenCoords = new float[coords.length];
    }
    
    /**
     * For each vertex pair (x, y), counts how often the pair appears as consecutive indices in any
     * face, in either direction, with the last index wrapping to the first. Indices hold
     * coordinate offsets, so vertex x is matched as x*2. Example: faces (0,2,4) and (2,4,6) share
     * vertices 1 and 2, giving count 2 and false, while vertices 0 and 1 give true. Requires
     * allocate and every face slot filled.
     */
    public void buildEdgeMatrix()
    {
        // find edges:
        for (int x = 0; x < edges.length; x++)
        {
            for (int y = 0; y < edges[0].length; y++)
            {
                // See if the edge exists in any of the faces:
                int borderEdges = 0;
                for (int f = 0; f < faces.length; f++)
                {
                    for (int vi = 0; vi < faces[f].indices.length; vi++)
                    {
                        if (
                            (faces[f].indices[vi] == x*2 && faces[f].indices[(vi + 1) % faces[f].indices.length] == y*2) ||
                            (faces[f].indices[vi] == y*2 && faces[f].indices[(vi + 1) % faces[f].indices.length] == x*2)
                        )
                        {
                            ++borderEdges;
                        }
                    }
                }
                
                // Border edges is now a count of the number of times that the
                // edge is present in the faces'
                if (borderEdges == 1)
                    edges[x][y] = true;
                else
                    edges[x][y] = false;
                
            }
        }
        
        // Pass on the edges matrix to all faces:
        for (int f = 0; f < faces.length; f++)
        {
            faces[f].setNeighbors(edges);
        }
    }
    
    public void updateScreenCoords() {
        for (int i = 0; i < faces.length; i++) {
            // Hands every face the same screenCoords array; without allocateScreenCoords first,
            // the faces are given null.
            faces[i].setRestPositions(screenCoords);
        }
    }

    public boolean hasScreenCoords() {
        if (screenCoords != null) 
            return true;
        else 
            return false;
    }

    public void ensureFaceCapacity(int minCapacity) {
        if (minCapacity <= faces.length) {
            return;
        }
        // Grows to exactly minCapacity, and new slots stay null until setFace fills them; draw,
        // sorting and buildEdgeMatrix all dereference every slot.
        Mesh[] newFaces = new Mesh[minCapacity];
        for (int i = 0; i < faces.length; i++) {
            newFaces[i] = faces[i];
        }
        faces = newFaces;
    }

    public void setFace(int number, Mesh face) {
        if (number > faces.length - 1) {
            ensureFaceCapacity(number + 1);
        }
        faces[number] = face;    
    }

    public Mesh getFace(int number) {
        return faces[number];
    }

    //	 Draws the mesh

    public void draw(PixelBuffer screen) {
        for (int i = 0; i < faces.length; i++) {
            faces[i].render(screen);
        }
    }

    //	 Creates a duplicate mesh, but with its own coords and depth (created and 
    // 	 copied from this mesh)
    public Mesh2 duplicate() {
        // The copy is rebuilt only when missing or when the face count differs. Otherwise the same
        // object and faces are reused, and only material colors are refreshed below.
        if (cachedCopy == null || cachedCopy.faces.length != faces.length) {
            cachedCopy = new Mesh2(faces.length);

            cachedCopy.coords = new float[coords.length];

            // Shared, not copied: both meshes see the same screen coordinate and edge arrays,
            // while coords gets a fresh array on which the copy's faces are built.
            cachedCopy.screenCoords = screenCoords;
            cachedCopy.edges = edges;

            for (int i = 0; i < faces.length; i++) {
                cachedCopy.faces[i] = new Mesh(cachedCopy.coords, faces[i]);
                cachedCopy.faces[i].setRestPositions(screenCoords);
                cachedCopy.faces[i].depth = faces[i].depth;
                cachedCopy.faces[i].area = faces[i].area;

                cachedCopy.faces[i].neighbors = edges;

                cachedCopy.faces[i].setMaterial(faces[i].material.copy());
            }
        }
        
        for (int i = 0; i < faces.length; i++) {
            // Runs on every call, so color changes on this mesh's materials reach the copy.
            cachedCopy.faces[i].material.getColor().copyFrom(faces[i].material.getColor());
        }

        return cachedCopy;
    }

    //	 Transform the mesh

    public Mesh2 transform(Matrix33 transform) {
        // Make sure the cached duplicate exists
        duplicate();

        // Reads this mesh's coords and writes results only into the copy, leaving the source
        // untransformed. scratchPoint is reused, and the loop relies on transformInto writing its
        // result into its second argument.
        for (int i = 0; i < coords.length; i += 2) {
            scratchPoint.set(coords[i], coords[i+1]);
            transform.transformInto(scratchPoint, scratchPoint);
            cachedCopy.coords[i] = scratchPoint.x;
            cachedCopy.coords[i + 1] = scratchPoint.y;
        }

        return cachedCopy;
    }

    /**
     * Selection sort, ascending by depth unless the static sortDescending is set, which applies to
     * every mesh. Using <= or >= picks the last of equal extremes: depths [3, 1, 1] pick index 2
     * first and end as [1, 1, 3].
     */
    public void sortFacesByDepth() {
        for (int i=0; i < faces.length; i++) {
            float depth = faces[i].depth;
            int lowest = i;

            for (int j=i+1; j < faces.length; j++) {
                int check = 0;

                if (sortDescending && faces[j].depth >= depth) {
                    check = 1;
                }

                if (!sortDescending && faces[j].depth <= depth) {
                    check = 1;
                }

                if (check == 1) {
                    depth = faces[j].depth;
                    lowest = j;
                }
            }

            Mesh temp = faces[i];
            faces[i] = faces[lowest];
            faces[lowest] = temp;
        }

    }

}
