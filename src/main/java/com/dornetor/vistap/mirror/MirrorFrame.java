/*
 * Shows a second window, undecorated by default, that copies what the host frame renders.
 * renderInto pulls the renderer's pixels into an int-backed image sized to the host bounds, and
 * update draws that image scaled to the configured mirror size and flipped vertically. The image
 * is rebuilt whenever the host size changes, so renderInto must run before update for a frame to
 * show current content.
 */
package com.dornetor.vistap.mirror;

import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.video.NativeUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class MirrorFrame extends Frame {
	protected Frame original = null;
	protected BufferedImage mirrorImage = null;
	protected Dimension mirrorSize;
		
	public MirrorFrame(Frame host, ConfigLoader settings) {
		original = host;
		
		// Location defaults to the screen origin and size to 800x600 when the settings lack these
		// keys; fractions are dropped by the int casts below.
		Vector2 mirrorLocation = settings.getFontSpec("MIRROR_FRAMELOCATION", new Vector2(0.0f, 0.0f));
		Vector2 mirrorSize = settings.getFontSpec("MIRROR_FRAMESIZE", new Vector2(800.0f, 600.0f));
		boolean decorationsVisible = settings.getBoolean("MIRROR_FRAMEBORDERSVISIBLE", false);
		
		this.mirrorSize = new Dimension((int) mirrorSize.x, (int) mirrorSize.y);
		setLocation((int)mirrorLocation.x, (int)mirrorLocation.y);
		setSize(this.mirrorSize);
		setUndecorated(!decorationsVisible);
		
		setTitle(original.getTitle() + "_Mirror");
		
		// A zero-by-zero image makes the custom cursor invisible over the mirror.
		Image emptyImage = Toolkit.getDefaultToolkit().createImage(new byte[1],0,0);
		setCursor(Toolkit.getDefaultToolkit().createCustomCursor(emptyImage,new Point(0,0), "empty"));
		
		Log.debug("Creating mirror frame. Original size " + original.getWidth() + "x" + original.getHeight() + 
				" Mirror size " + this.mirrorSize.width + "x" + this.mirrorSize.height);
		
		// Built before the frame is shown so update always has an image to draw.
		recreateMirrorImage();
		setVisible(true);
		
		boolean alwaysOnTop = settings.getBoolean("MIRROR_ALWAYSONTOP", true);
		// Runs after the title and visibility are set, since the window is identified here by its
		// title.
		NativeUtils.setWindowAlwaysOnTop(getTitle(), alwaysOnTop);  
	}
    
	public void renderInto(Renderer r) {
		Rectangle area = original.getBounds();
		
		// For example, a host resized from 800x600 to 1024x768 no longer matches, so a new
		// 1024x768 image is made.
		if (area.width != mirrorImage.getWidth() || area.height != mirrorImage.getHeight()) {
			Log.debug("Invalid size ("+area+" vs "+mirrorImage.getWidth() + "x" + mirrorImage.getHeight() + "). Recreating mirror image.");
			recreateMirrorImage();
		}
		
		// TYPE_INT_RGB images are backed by a DataBufferInt, so the renderer writes straight into
		// the image's live pixel array.
		int[] pixelBuffer = ((DataBufferInt)mirrorImage.getRaster().getDataBuffer()).getData();
		r.readPixels(0, 0, area.width, area.height, pixelBuffer);
	}
	
	// Draws the image flipped vertically, scaled to the mirror size
	public void update(Graphics g) {
		// A negative height starting at the bottom edge flips the rows, and the whole host-sized
		// image is scaled to the mirror, e.g. 1024x768 into 800x600.
		g.drawImage(mirrorImage, 0, mirrorSize.height, mirrorSize.width, -mirrorSize.height, null);
	}

	public void paint(Graphics g) {
		
	}
	
	protected void recreateMirrorImage() {
		mirrorImage = null;
		Rectangle area = original.getBounds();
		mirrorImage = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
	}
}
