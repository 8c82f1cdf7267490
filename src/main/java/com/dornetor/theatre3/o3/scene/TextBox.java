package com.dornetor.theatre3.o3.scene;

import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.o3.lwo.NormalGeometryObject;
import com.dornetor.theatre3.mesh.Model;

import java.awt.Color;

/**
 * Text image whose quad width follows the string width rather than one cell.
 */
public class TextBox extends TextImage {
	
	/**
	 * Boundaries for the glyph
	 */
	public float left, right, top, bottom;
	
	/**
	 * Text color
	 */
	private Color textColor;
	
	/**
	 * Creates new text box
	 * @param model Model to use as base
	 * @param fnt Font to use
	 * @param index Mesh index in the model
	 * @param text Contained text
	 * @param offset Character offset
	 * @param width Width of the text box
	 */
	public TextBox(Model model, BitmapFont fnt, int index, String text, Vector2 offset, float width) {
		
		textColor = new Color(1f, 1f, 1f, 1f);
		
		// Draws
		drawText(fnt, text, offset);
		
		// Builds quad
		buildQuad(model, fnt, index, text, offset, width);
	}
	
	/**
	 * Draws quad
	 * @param model Model to use as base
	 * @param fnt Font to use for text
	 * @param index Mesh index in the model
	 * @param text Contained text
	 * @param offset Character offset
	 * @param width Width of the text box
	 */
	private void buildQuad(Model model, BitmapFont fnt, int index, String text, Vector2 offset, float width)
    {
    	
		// creates new model to hold the quad
        this.mesh = new NormalGeometryObject(fnt.fontName + text, model);

        // Quad height is 1.
        float r2 = 0.5f * 2;
        
        // Starting width of the text
        float size = fnt.getStringWidth(text);
        
        // Width in cell units, stretched by 1.17. A string 64 wide in a 32-wide cell gives 2.34.
        // This value is both the quad width and scale.x.
        float newSize = (size / fnt.cellSize.x) * (1.17f);
        
        float[] positionData = new float[12];
        positionData[0] = 0f;
        positionData[1] = 0f;
        positionData[2] = 0f;
        positionData[3] = newSize;
        positionData[4] = 0f;
        positionData[5] = 0f;
        positionData[6] = newSize;
        positionData[7] = -r2;
        positionData[8] = 0f;
        positionData[9] = 0f;
        positionData[10] = -r2;
        positionData[11] = 0f;

        this.mesh.setPositions(positionData);

        this.scale.x = newSize;
        this.scale.y = fnt.getHeight() / fnt.cellSize.y;

        // sets uvs
        float u = 0.05f / fnt.textureSize.x;
        float v = 0.05f / fnt.textureSize.y;
        
        // UVs span the drawn string width, not the cell width. Offset 0, string 64 and texture 256
        // give dx 0.25.
        float dx = (offset.x + size) / fnt.textureSize.x;
        // Vertically the UVs still cover exactly one cell.
        float dy = (offset.y + fnt.cellSize.y) / fnt.textureSize.y;
        
        // Each edge is pulled 0.05 texel inward, away from neighbouring cells.
        float left = (offset.x / fnt.textureSize.x) + u;
        float right = dx - u;
        float top = (offset.y / fnt.textureSize.y) + v;
        float bottom = dy - v;

        // Boundaries are stored before any flipping
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;

        this.mesh.initDefaultLayer();
        
        // Only the local copies used for the UVs are flipped. The public top and bottom fields
        // keep the unflipped values.
        if (!O3Settings.getBoolean("TEXTURE_Y_UP")) {
        	bottom = 1 - bottom;
        	top = 1 - top;
        }
        
        float[] texuvs = this.mesh.layers[0].getData();
        
        texuvs[0] = left;
        texuvs[1] = top;

        texuvs[2] = right;
        texuvs[3] = top;

        texuvs[4] = right;
        texuvs[5] = bottom;

        texuvs[6] = left;
        texuvs[7] = bottom;

        this.mesh.layers[0].reload();
        
        // tri indices
        this.mesh.triangleIndices = new int[6];

        // Same triangle order as Label, whose quad also extends toward positive x.
        this.mesh.triangleIndices[0] = 3;
        this.mesh.triangleIndices[1] = 1;
        this.mesh.triangleIndices[2] = 0;
        this.mesh.triangleIndices[3] = 3;
        this.mesh.triangleIndices[4] = 2;
        this.mesh.triangleIndices[5] = 1;

        // empty materialid-array
        this.mesh.materialIds = new int[2];

        // set first and last triangles to be the same material
        this.mesh.materialIds[0] = 0;
        // Material 0 whatever the index; index only picks the mesh slot.
        this.mesh.materialIds[1] = 0;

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
	 * Draws text in the image
	 * @param fnt Font to use
	 * @param text Text to draw
	 * @param offset Character offset
	 */
    private void drawText(BitmapFont fnt, String text, Vector2 offset)
    {

        // debug draw cell
        if (O3Settings.getBoolean("FONT_DEBUG_MODE"))
        {
            fnt.graphics.setColor(Color.WHITE);
            fnt.graphics.drawRect((int)offset.x, (int)offset.y, (int)fnt.cellSize.x, (int)fnt.cellSize.y);
        }

        // Unlike Label, no font char offset is applied here.
        fnt.draw(fnt.graphics, new Vector2(offset.x + 1, offset.y + fnt.getAscent()), text, true);
    }

}
