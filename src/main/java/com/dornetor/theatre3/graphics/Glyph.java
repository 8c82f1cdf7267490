/*
 * One character's rectangle in a font sheet; draw copies that region of the sheet to the given
 * location at its original size.
 */
package com.dornetor.theatre3.graphics;

import com.dornetor.theatre3.math.Vector2;

import java.awt.Graphics;

public class Glyph {
    public Vector2 offset = new Vector2(0.0f, 0.0f);
    public Vector2 size = new Vector2(0.0f, 0.0f);

    Glyph(Vector2 offset, Vector2 size) {
        this.offset.set(offset);
        this.size.set(size);
    }

    public void draw(Graphics graphics, Picture font, Vector2 location) {
        font.drawRegion(graphics, location, offset, size);
    }
}
