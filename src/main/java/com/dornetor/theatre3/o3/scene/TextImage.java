package com.dornetor.theatre3.o3.scene;

import com.dornetor.theatre3.graphics.Glyph;
import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.loading.ImageLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.o3.lwo.NormalGeometryObject;
import com.dornetor.theatre3.mesh.Model;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.RendererFactory;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.graphics.renderer.TextureCache;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
*
* Represents text on the scene, not neccessarily visible.
*
*/
public class TextImage
{

    /**
    * Establishes mesh for the text
    */
    protected NormalGeometryObject mesh = null;

    /**
    * Giving scaling to texture
    */
    public Vector2 scale = new Vector2();

    /**
     * Static flags, so one value is shared by every text image.
     */
    public static boolean enabled = true;
    public static boolean showBounds = false; 
    public static boolean flipped = false;

    /**
	 * Creates new text image
	 * @param name Text identifier
	 * @param model Model to use as base
	 * @param index Mesh index in the model
	 * @param glyph Character that should be drawn
	 * @param textColor Color of the text
	 * @param cellSize Size of the char cell
	 */
    public TextImage(String name, Model model, int index, Glyph glyph, Picture textColor, Vector2 cellSize)
    {
        // Initialization
        this.init(name, model, index, glyph, textColor, cellSize);
    }

    // Constructor for subclasses that build their own mesh
    protected TextImage()
    {
    }

    /**
	 * Initialization after creation
	 * @param name Text identifier
	 * @param model Model to use as base
	 * @param index Material index in the model
	 * @param glyph Character that should be drawn
	 * @param textColor Color of the text
	 * @param cellSize Size of the char cell
	 */
    private void init(String name, Model model, int index, Glyph glyph, Picture textColor, Vector2 cellSize)
    {
    	// Textures are cached by name plus glyph offset. A later glyph with the same key reuses
    	// the first texture, even with another cell size or color.
    	String textureId = name + glyph.offset;
    	
    	Texture texture = null;
    	
    	texture = TextureCache.getTexture(textureId);
    	
    	if (texture == null) {
	    	// Creates and sets layer texture
	        texture = createTexture(glyph, cellSize, textColor);
	        // Linear filtering and caching apply only to a newly created texture.
	        texture.setLinear(true); 
    	
	        TextureCache.putTexture(textureId, texture);
    	}
    	
    	// A layer is added on every call, cache hits included.
    	model.addLayer(texture);
        
        // creates new model to hold the quad
        this.mesh = new NormalGeometryObject(name, model);

        // Quad side length is 1.
        float r2 = 0.5f * 2;

        float[] positionData = new float[12];
        // Corners are (0,0), (-1,0), (-1,-1) and (0,-1) at z 0, so the quad extends toward
        // negative x and y.
        positionData[0] = 0f;
        positionData[1] = 0f;
        positionData[2] = 0f;
        positionData[3] = -r2;
        positionData[4] = 0f;
        positionData[5] = 0f;
        positionData[6] = -r2;
        positionData[7] = -r2;
        positionData[8] = 0f;
        positionData[9] = 0f;
        positionData[10] = -r2;
        positionData[11] = 0f;

        this.mesh.setPositions(positionData);

        // Glyph size as a fraction of the cell. An 8x12 glyph in a 16x16 cell gives 0.5 by 0.75.
        this.scale.x = glyph.size.x / cellSize.x;
        this.scale.y = glyph.size.y / cellSize.y;

        // sets uvs
        float u = 0f;
        // With zero insets the UVs cover the whole texture.
        float v = 0f;

        this.mesh.initDefaultLayer();
        
        float[] texuvs = this.mesh.layers[0].getData();
        
        // Unless TEXTURE_Y_UP is set, v is flipped, so vertex 0 samples v = 1.
        if (!O3Settings.getBoolean("TEXTURE_Y_UP"))
        {
            texuvs[0] = 0f + u;
            texuvs[1] = 1f - v;
            texuvs[2] = 1f - u;
            texuvs[3] = 1f - v;
            texuvs[4] = 1f - u;
            texuvs[5] = 0f + v;
            texuvs[6] = 0f + u;
            texuvs[7] = 0f + v;
        }
        else
        {
        	texuvs[0] = 0f + u;
            texuvs[1] = 0f + v;
            texuvs[2] = 1f - u;
            texuvs[3] = 0f + v;
            texuvs[4] = 1f - u;
            texuvs[5] = 1f - v;
            texuvs[6] = 0f + u;
            texuvs[7] = 1f - v;
        }

        this.mesh.layers[0].reload();

        // tri indices
        this.mesh.triangleIndices = new int[6];

        // Two triangles, (0,1,3) and (1,2,3), sharing the 1-3 diagonal.
        this.mesh.triangleIndices[0] = 0;
        this.mesh.triangleIndices[1] = 1;
        this.mesh.triangleIndices[2] = 3;
        this.mesh.triangleIndices[3] = 1;
        this.mesh.triangleIndices[4] = 2;
        this.mesh.triangleIndices[5] = 3;

        // empty materialid-array
        this.mesh.materialIds = new int[2];

        // set first and last triangles to be the same material
        this.mesh.materialIds[0] = index;
        // Both triangles use the material at index, the same slot this mesh replaces below.
        this.mesh.materialIds[1] = index;

        // no light on text
        this.mesh.lit = false;
        this.mesh.forceLayers = true;

        // process mesh
        this.mesh.processAfterLoading();

        // set this mesh to the actual content model
        // place mesh to right mesh index within the model
        model.setMesh(index, this.mesh);
    }

    /**
	 * Creates new texture
	 * @param glyph Character
	 * @param cellSize Size of the character cell
	 * @param image Picture as color
	 * @return New created texture
	 */
    private Texture createTexture(Glyph glyph, Vector2 cellSize, Picture image) {
    	
    	// Builds a one-cell image with the glyph drawn at its origin. The "renderFactory" resource
    	// is used both as RendererFactory and as Renderer, so it must implement both or a
    	// ClassCastException follows.
    	BufferedImage img = ImageLoader.createBufferedImage(cellSize);
    	
    	Vector2 offset = new Vector2(0,0);
    	
    	Graphics2D g = img.createGraphics();
	    
    	// Draws glyp on the image
    	glyph.draw(g, image, offset);
    	g.dispose();
    	
    	// Gets factory
    	RendererFactory factory = (RendererFactory)MediaLoader.getResourceObject("renderFactory");
    	
    	// Creates texture
    	Texture texture = factory.createTexture(img);
    	
    	// Queues the texture
    	((Renderer)factory).queueTexture(texture);
    	
    	return texture;
    	
	}
    
	
    /**
	 * Draws the object
	 * @param r Renderer as target
	 * @param transform Render transformation
	 */
    public void draw(Renderer r, Matrix4 transform)
    {
    	// Draws
    	mesh.onRender(r, transform);
    }

}
