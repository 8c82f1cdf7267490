package com.dornetor.theatre3.engine.scene.node;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.o3.scene.BitmapFont;
import com.dornetor.theatre3.o3.scene.Slider;
import com.dornetor.theatre3.o3.scene.Sprite;

/**
 * Draws laid-out text as a sprite, plus an optional mesh shared by every instance.
 */
public class EmitterEffect implements Effect2 {

	public static Mesh sharedMesh = null;

	protected Sprite sprite = null;
	/**
	 * True while a copy may still render sprite, so it is not flushed here.
	 */
	protected boolean spriteShared = false;
	protected Slider slider = null;
	protected BitmapFont font = null;

	protected String text = null;
	protected boolean filled = false;
	protected boolean outlined = false;
	protected float lineWidth = 0;
	protected Vector4 color = null;

	/**
	 * Picks the pass that draws the sprite: onDraw when true, onRender when false.
	 */
	protected boolean drawInDraw = true;

	public EmitterEffect() {

	}

	public EmitterEffect(BitmapFont font, Slider slider) {
		this.slider = slider;
		this.font = font;
	}

	public EmitterEffect(BitmapFont font, Sprite sprite, Slider slider) {
		this.slider = slider;
		this.sprite = sprite;
		this.font = font;
	}

	public void setColor(Vector4 c) {
		color = c;
		if (sprite != null && c != null)
			sprite.setColor(c);
	}

	public void configure(String text, boolean fill, boolean outline, float width) {
		this.text = text;
		this.filled = fill;
		this.outlined = outline;
		this.lineWidth = width;
	}

	public void onRender(Renderer r, Matrix4 vc) {
		if (sharedMesh != null)
			sharedMesh.onRender(r, vc);
		if (sprite != null && !drawInDraw)
			r.renderWithShader(sprite, vc);
	}

	/**
	 * Lays the text out once, then clears it so later calls do nothing until configure() is called
	 * again. The font must be set whenever text is. The old sprite is flushed unless a copy shares
	 * it, and sprite stays null if layout throws.
	 */
	public void buildSprite() {
		if (text != null) {
			Sprite s = sprite;
			sprite = null;
			if (s != null && !spriteShared)
				s.flush();
			spriteShared = false;

			sprite = font.layoutText(text, slider);
			sprite.setStyle(filled, outlined, lineWidth);

			if (color != null)
				sprite.setColor(color);

			text = null;
		}
	}

	public void onDraw(Renderer r, Matrix4 vc) {

		buildSprite();

		if (sprite != null && drawInDraw)
			r.renderWithShader(sprite, vc);
	}

	public void update(Matrix4 viewContext) {

	}

	public void reset() {

	}

	public void setSpeed(float value) {

	}

	public void pause() {

	}

	public void resume() {

	}

	public void setPosition(float value) {

	}

	/**
	 * Always false, so an EffectNode holding this effect never reports ready.
	 */
	public boolean isPlaying() {
		return false;
	}

	/**
	 * The copy shares font, sprite and slider. Pending text and style settings are not carried
	 * over.
	 */
	public Effect2 copy() {
		EmitterEffect dup = new EmitterEffect(font, sprite, slider);
		if (sprite != null) {
			spriteShared = true;
			dup.spriteShared = true;
		}
		dup.setColor(color);
		return dup;
	}

	public boolean isDynamic() {
		return true;
	}

	public Collider newState() {
		return new NullCollider();
	}

}
