/*
 * Draws a loading screen with three progress bars each time loading progress is reported. The
 * constructor loads the background image, makes an offscreen sprite the size of that image and
 * keeps the component's graphics. Each onLoadProgress call repaints the image and the stage, item
 * and substage bars into the sprite, then copies it to the component, scaled when the component's
 * size differs from the image's.
 */
package com.dornetor.vistap;

import com.dornetor.theatre3.graphics.Sprite;
import com.dornetor.theatre3.loading.ImageLoader;
import com.dornetor.theatre3.loading.LoadListener;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.loading.holder.BitmapHolder;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class ProgressBarRenderer implements LoadListener
{
	private BitmapHolder loadingView = null;

	private Sprite bufferCanvas = null;
	private Graphics graphics = null;	

	// Location (x,y), sizes (w,h)
	private Color barColors[] = null;
	/**
	 * barPosition is the top-left of the first bar; barSize.y is each bar's height, and each later
	 * bar sits barSize.y + 2 pixels below the one before.
	 */
	private Vector2 barPosition = null;
	private Vector2 barSize = null;
	private Component component = null;

	// Static vectors reused for scaled drawing
	private static Vector2 origin = new Vector2();
	/**
	 * Shared by all instances; origin stays at (0,0) and viewSize is overwritten with the
	 * component size before each scaled draw.
	 */
	private static Vector2 viewSize = new Vector2();

	public ProgressBarRenderer(Component component, 
		String viewImage, Color[] barColors, 
		Vector2 position, Vector2 size)
	{
		this.barColors = barColors;
		this.barSize = size;
		this.barPosition = position;
		this.component = component;

		loadingView = new BitmapHolder(viewImage);
		loadingView.load(component);

		// For double buffering
		bufferCanvas = new Sprite(ImageLoader.createImage(
			component, 
			loadingView.bitmap.size
		));

		graphics = component.getGraphics();
	}

	public void onLoadProgress(ProgressTracker status)
	{
		drawProgress(graphics, status);
	}

	private void drawProgress(Graphics g, ProgressTracker stats)
	{
		// Draw to buffer
		Graphics b = bufferCanvas.getGraphics();

		// 1. Loading view
		loadingView.bitmap.draw(b);

		// 2. Stage progress bar
		int stages = (int)barSize.x - (int)((stats.stage / (double)stats.maxStages) * (int)barSize.x);
		// Bar width shrinks as work completes: with barSize.x 200 and stage 1 of 4 it is 200 - 50
		// = 150 pixels.
		drawBar(b, barColors[0], (int)barPosition.x//
			, (int)(barPosition.y)//
			, stages//
			, (int)barSize.y);

		// 3. Item load progress bar
		int item = (int)barSize.x - (int)((stats.item / (double)stats.maxItems) * (int)barSize.x);
		drawBar(b, barColors[1], (int)barPosition.x//
			, (int)(barPosition.y) + ((int)barSize.y)+2//
			, item//
			, (int)barSize.y);

		// 4. Substage progress bar
		int usStages = item - (int)((stats.subStage / (double)stats.maxSubStages) * item);
		// The substage width is a share of the item bar's width, not of barSize.x: with an item
		// width of 100 and substage 3 of 4 it is 100 - 75 = 25.
		drawBar(b, barColors[2], (int)barPosition.x//
			, (int)(barPosition.y) + 2*(((int)barSize.y)+2)//
			, usStages//
			, (int)barSize.y);

		// Draw the bars over the image
		if(component.getWidth() == bufferCanvas.size.x && component.getHeight() == bufferCanvas.size.y)
		{
			bufferCanvas.drawSprite(g);
		}
		else
		{
			// The resolution has been changed, must scale.
			viewSize.set(component.getWidth(), component.getHeight());
			bufferCanvas.drawScaled(g, origin, viewSize);
		}
	}

	/** Draws a bar with three parts. */
	private void drawBar(Graphics g, Color color, int x, int y, int w, int h)
	{
		// Three overlapping half-transparent fills (alpha 128): pass 0 covers the full height at
		// 0.75 brightness, pass 1 two thirds at 1.0, and pass 2 one third at 1.25.
		for(int i = 0; i < 3; ++i)
		{
			// Vary the shade on each pass, clamped to the valid rgb range
			float rgbDelta = ((i - 1)*0.25f + 1.0f);
			g.setColor(new Color(
				(int)Math.min(color.getRed() * rgbDelta, 255.0f),
				(int)Math.min(color.getGreen() * rgbDelta, 255.0f),
				(int)Math.min(color.getBlue() * rgbDelta, 255.0f),
				128));
			
			// Integer division rounds the heights down, so h = 10 gives fills of 10, 6 and 3
			// pixels.
			g.fillRect(x, y, w, (h*(3-i))/3);
		}

		// The outline is drawn last so it sits over the fills; AWT's drawRect covers w+1 by h+1
		// pixels.
		g.setColor(Color.BLACK);
		g.drawRect(x, y, w, h);
	}


}
