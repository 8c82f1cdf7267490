package com.dornetor.theatre3.hiscore.drawable;

import java.awt.Graphics2D;

public interface Drawable
{
	/**
	 * Call when it is time to draw/paint this control.
	 */
	void draw(Graphics2D graphics);
}
