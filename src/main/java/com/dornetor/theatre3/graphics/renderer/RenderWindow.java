package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.graphics.Updatable;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Component;

/**
 * The window a Renderer draws into. update() renders one frame.
 */
public interface RenderWindow extends Updatable {

	public void show();

	public void hide();

	public void dispose();

	public Component getRenderTarget();

	public void setViewport(Vector2 position, Vector2 size);

	public void restoreViewport();

	public boolean isClosed();
}
