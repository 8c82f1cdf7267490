package com.dornetor.theatre3.o3.scene;

import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.o3.lwo.NormalGeometryObject;
import com.dornetor.theatre3.mesh.Model;

import java.awt.Color;

/**
 * Text image whose quad samples one cell-sized region of the font's shared texture, at the given
 * offset.
 */
public class Label extends TextImage {
	
	/**
	 * Contained text
	 */
	private String text;
	
	/**
	 * Color of the text
	 */
	private Color backgroundColor;
	
	/**
	 * Creates new label
	 * @param model Model to use as base
	 * @param fnt FOnt to use for text
	 * @param index Mesh index in the model
	 * @param text Contained text
	 * @param offset Character offset
	 */
	public Label(Model model, BitmapFont fnt, int index, String text, Vector2 offset) {
		
		backgroundColor = new Color(1f, 1f, 1f, 1f);
		
		// The text is drawn into the font's graphics first, then the quad's UVs are pointed at
		// that region.
		this.text = text;
		
		// Draws
		drawText(fnt, text, offset);
		
		// Builds quad
		buildQuad(model, fnt, index, text, offset);
	}
	
	/**
	 * Draws quad
	 * @param model Model to use as base
	 * @param fnt Font to use for text
	 * @param index Mesh index in the model
	 * @param text Contained text
	 * @param offset Character offset
	 */
	private void buildQuad(Model model, BitmapFont fnt, int index, String text, Vector2 offset)
    {
    	// creates new model to hold the quad
        this.mesh = new NormalGeometryObject(fnt.fontName + text, model);

        // Unit quad from (0,0) to (1,-1). It extends toward positive x, mirrored from TextImage.
        float r1 = 0.5f * 2f;
        float r2 = 0.5f * 2f;

        // position data
        float[] positionData = new float[12];
        positionData[0] = 0f;
        positionData[1] = 0f;
        positionData[2] = 0f;
        positionData[3] = r1;
        positionData[4] = 0f;
        positionData[5] = 0f;
        positionData[6] = r1;
        positionData[7] = -r2;
        positionData[8] = 0f;
        positionData[9] = 0f;
        positionData[10] = -r2;
        positionData[11] = 0f;

        this.mesh.setPositions(positionData);

        // Scale is in cell units. A string 48 wide in a 16-wide cell gives 3.
        this.scale.x = fnt.getStringWidth(text) / fnt.cellSize.x;
        this.scale.y = fnt.getHeight() / fnt.cellSize.y;

        // sets uvs
        float u = 0.05f / fnt.textureSize.x;
        // A 0.05 texel inset keeps sampling inside the cell. With a 256-wide texture, u is about
        // 0.0002.
        float v = 0.05f / fnt.textureSize.y;
        
        // Cell rectangle in 0..1 texture space. Offset x 32, cell 16 and texture 256 give left
        // 0.125 + u and right 0.1875 - u.
        float left = (offset.x / fnt.textureSize.x) + u;
        float right = ((offset.x + fnt.cellSize.x) / fnt.textureSize.x) - u;
        float top = (offset.y / fnt.textureSize.y) + v;
        float bottom = ((offset.y + fnt.cellSize.y) / fnt.textureSize.y) - v;

        this.mesh.initDefaultLayer();
        
        // Without TEXTURE_Y_UP, v is mirrored as 1 - v, which swaps which edge is larger.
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

        // Triangles (3,1,0) and (3,2,1): the reverse order of TextImage, whose quad is mirrored in
        // x.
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
            // The debug outline is drawn into the shared font graphics, so it ends up in the
            // texture.
            fnt.graphics.setColor(Color.WHITE);
            fnt.graphics.drawRect((int)offset.x, (int)offset.y, (int)fnt.cellSize.x, (int)fnt.cellSize.y);
        }

        Vector2 charOffset = new Vector2(0f, 0f);

        // debug char offset
        if (fnt.getCharOffset() != null)
        {
            // The font's char offset shifts the text when present; otherwise it stays at zero.
            charOffset = fnt.getCharOffset();
        }

        // Text starts 1 pixel right of the cell edge, with its baseline one ascent below the cell
        // top.
        fnt.draw(fnt.graphics, new Vector2(offset.x + 1 + charOffset.x, offset.y + fnt.getAscent() + charOffset.y), text, true);
    }
}
