/*
 * Shows a text-entry panel over a background image for the hiscore menu. show clears the input
 * buffer, marks the overlay open and asks the host component for focus. paint draws only while
 * open: the image at position and the typed text at position plus offset, in the host's font. hide
 * closes the overlay and clears the buffer's submitted flag.
 */
package com.dornetor.theatre3.hiscore;

import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.input2.TextInputBuffer;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Graphics;
import java.io.IOException;

public class Overlay
{	
	public boolean shown;
	public TextInputBuffer panel = null;
    public boolean open = false;
    public Vector2 position = new Vector2(0, 0);
    public Vector2 offset   = new Vector2(0, 0);
    
    private HiscoreMenu host = null;
    private Picture image = null;

    public Overlay(HiscoreMenu menu, String backgroundImage, HolderLoader loader) throws IOException
    {
        this.image = loader.loadImage(backgroundImage);

        this.host = menu;
        this.panel = new TextInputBuffer(24);
    }

    public void show()
    {
        this.panel.reset();
        this.open = true;
        this.host.component.requestFocus();
        shown = true;
    }

    public void paint(Graphics g)
    {
        if (!open) return;

        g.drawImage(this.image.buffer, (int)this.position.x, (int)this.position.y, null);
        // The text sits offset from the image's corner; for example, position (100,50) and offset
        // (12,30) put it at (112,80).
        this.panel.draw(g, this.host.font, new Vector2(this.position.x + this.offset.x, this.position.y + this.offset.y));
    }

    public void hide()
    {
        open = false;
        shown = false;
        this.panel.submitted = false;
    }
}
