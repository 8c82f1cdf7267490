package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.util.curve.CurveSet;
import com.dornetor.theatre3.animation.curve.InterpolatedCurve;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;

/**
 * A shared model with modifiers, record on/off for visibility callbacks
 * 
 */
public abstract class Model implements Effect2 {
	public static boolean debugEnabled=false;
	/**
	 * Both flags are static and shared by every model.
	 */
	public static boolean visible=false;
	protected LinkedList materials = null;
	protected LinkedList tags = null;	
	protected Vector4 localPosition = new Vector4();
	protected Vector4 worldPosition = new Vector4();
	protected Vector4 pivot = new Vector4();
	protected float time=0.0f;
	/**
	 * 2^6 / 100 = 0.64.
	 */
	protected float speed = (float)Math.pow(2,6) / 100.0f;
	protected float delay = 0.0f;
	protected float alpha = 1.0f;
	protected boolean loop=true;
	protected boolean cull=true;
	protected boolean lit=true;
	protected float rotation=0.0f;
	protected float glossiness=0.0f;
	protected float reflectivity=0.0f;
	protected int priority=1;
	protected int group=-1; // not mapped
	public CurveSet effects=new CurveSet(4);
	public ConfigLoader properties=new ConfigLoader(new Properties());
	
	/**
	 * Construct an empty model with default settings
	 */
	public Model()
	{
		materials=new LinkedList();
		tags=new LinkedList();
	}
	
	/**
	 * Set property value
	 * 
	 * @param name property name
	 * @param value property value
	 */
	public void setProperty(String name, String value) {
		properties.setValue(name, value);
	}
	
	/**
	 * Get properties
	 * 
	 * @return configuration properties for model
	 */
	public ConfigLoader getProperties() {
		return properties;
	}
	
	
	/**
	 * Get world position
	 * 
	 * @return world position of piece
	 */
	public Vector4 getWorldPosition() { return worldPosition; }
	
	/**
	 * Get pivot point, rotation is based on the pivot
	 * 
	 * @return pivot vector
	 */
	public Vector4 getPivot() { return pivot; }
	
	/**
	 * Get camera priority
	 * 
	 * @return int priority
	 */
	public int getPriority() { return priority; }
	
	/**
	 * Set speed, scale time of curves
	 * 
	 * @param speed factor
	 */
	public void setSpeed(float speed) { this.speed=speed; }
	
	/**
	 * Get speed factor
	 * 
	 * @return factor
	 */
	public float getSpeed() { return speed; }
	
	/**
	 * Set transparency
	 * 
	 * @param alpha transparency
	 */
	public void setAlpha(float alpha) { this.alpha=alpha; }
	
	/**
	 * Set glossiness, the specular shininess
	 * 
	 * @param glossiness shininess
	 */
	public void setGlossiness(float glossiness) { this.glossiness=glossiness; }

	/**
	 * Set reflectivity
	 * 
	 * @param reflectivity reflectivity (0-1)
	 */
	public void setReflectivity(float reflectivity) { this.reflectivity=reflectivity; }
	
	/**
	 * Set piece start time offset
	 * @param delay offset
	 */
	public void setDelay(float delay) { this.delay=delay; }
	
	/**
	 * Set local effect curve
	 * @param effect an interpolated <code>Curve</code>
	 * @param index slot index
	 */
	public void setEffect(InterpolatedCurve effect, int index)
	{
		// Only slots 0 to 2 are accepted here and in setEffectAlt; slot 3, the time source, is set
		// only through setTimeSource.
		if (index<0 || index>2) return;
		effects.curves[index]=effect;
		if (index==2) // position curve
		{
			effects.writeOutput(worldPosition,0); // update initial position for this effect
			setWorldPosition(worldPosition);
		}
	}
	
	

	/**
	 * Set local effect curve, position is treated as a local offset by the model
	 * @param effect an interpolated <code>Curve</code>
	 * @param index slot index
	 */
	public void setEffectAlt(InterpolatedCurve effect, int index)
	{
		if (index<0 || index>2) return;
		effects.curves[index]=effect;
		if (index==2) // position curve for local offset
		{
			effects.writeOutput(worldPosition,0); // update initial position for this effect
			// setLocalPosition stores the reference, so local and world position become the same
			// vector until either setter replaces it.
			setLocalPosition(worldPosition);
		}
	}
	
	/**
	 * Sets world position (this is the absolute position of the piece, the cameras position is centered and inverted to meet the world position)
	 * 
	 * @param position
	 */
	public void setWorldPosition(Vector4 position) {
		// Stores the reference, not a copy, so render's curve writes land in the caller's vector.
		this.worldPosition = position;
	}
	
	
	/**
	 * Set local position (correct with inverted cameras position)
	 * 
	 * @param position new position
	 */
	public void setLocalPosition(Vector4 position) {
		this.localPosition=position;
	}
	
	/**
	 * Set pivot point, rotation is done around the pivot
	 * 
	 * @param pivot new pivot
	 */
	public void setPivot(Vector4 pivot) { this.pivot=pivot; }
	
	/**
	 * Sets a curve to use as time source
	 * @param source The source curve
	 */
	public void setTimeSource(InterpolatedCurve source) {
		effects.curves[3]=source;
		// source must not be null; its current output becomes the piece's time at once.
		setLocalTime(source.getOutput());
	}
	
	/**
	 * Update the texture time index (for localized piece time independant from global time)
	 * @param time
	 */
	public void setLocalTime(float time) {
		this.time=time;
	}

	/**
	 * Current time observed by the piece
	 * @return current time
	 */
	public float getTime() {
		return time;
	}
	
	/**
	 * Set rendering priority (for sorting in cameras and realtime particles)
	 * 
	 * @param priority
	 */
	public void setPriority(int priority) {
		this.priority=priority;
	}
	
	/**
	 * Set parent group id
	 * 
	 * @param id of parent piece
	 */
	public void setGroup(int id) {
		this.group=id;
	}
	
	/**
	 * Add tag
	 * 
	 * @param name
	 */
	public void addTag(String name) {
		tags.addLast(name);
	}
	
	/**
	 * Append material entry
	 * 
	 * @param material the material
	 */
	public void addMaterial(Texture material) {
		// The size is checked before adding, so a list of 16 still accepts one more: at most 17
		// materials fit.
		if (materials.size()>16) {
			Log.error("Material contains over 16!");
			return;
		}
		materials.addLast(material);
	}
	
	/**
	 * Get first material in 'materials' queue
	 * 
	 * @return The texture
	 */
	public Texture getFirstMaterial() {
		// Null when no material was added.
		if (materials.size()>0) {
			return (Texture)materials.getFirst();
		}
		return null;
	}
	
	/**
	 * Get the material count
	 * 
	 * @return number of materials
	 */
	public int getMaterialCount() {
		return materials.size();
	}
	
	/**
	 * Get material
	 * 
	 * @param index of material
	 * @return material
	 */
	public Texture getMaterial(int index) {
		// Null for an index out of range.
		if (index<0 || index>=materials.size()) return null;
		return (Texture)materials.get(index);
	}

	/**
	 * Set rotation
	 * 
	 * @param rotation factor (0-1)
	 */
	public void setRotation(float rotation) { this.rotation=rotation; }

	/**
	 * Set loop mode
	 * 
	 * @param loop mode
	 */
	public void setLoop(boolean loop) { this.loop=loop; }
	
	/**
	 * Set culling read/write flags
	 * 
	 * @param cull
	 * @param lit
	 */
	public void setCulling(boolean cull, boolean lit) { this.cull=cull; this.lit=lit; }
	
	
	/**
	 * Update all material curves with frame time in seconds
	 * 
	 * @param time frame delta time
	 */
	public void setTime(float time) {
		// The same delta sets the curve speeds and each material's render time.
		effects.setCurveSpeeds(time);
		Texture t=null;
		ListIterator li=materials.listIterator();
		while(li.hasNext()) {
			// The list must hold only Texture objects; any other element fails this cast.
			t=(Texture)li.next();
			t.setSpeed(time);
		}
	}
	
	/**
	 * Reset curves and materials
	 */
	public void pause() {
		effects.startCurves();
		ListIterator li=materials.listIterator();
		while(li.hasNext()) {
			Texture t=(Texture)li.next();
			t.pause();
		}
	}

	/**
	 * Step the piece effect state
	 */
	public void resume() {
		effects.resetCurves();
		ListIterator li=materials.listIterator();
		while(li.hasNext()) {
			Texture t=(Texture)li.next();
			t.resume();
		}
	}

	/**
	 * Advance curves and materials with time
	 * @param time the time for each frame
	 */
	public void setPosition(float time) {
		effects.setCurveValues(time);
		ListIterator li=materials.listIterator();
		while(li.hasNext()) {
			Texture t=(Texture)li.next();
			t.setPosition(time);
		}
	}

	/**
	 * Validate busy state
	 *  
	 * @return true if curve is done 
	 */
	public boolean isPlaying() {
		// Returns true while any curve is still active.
		return effects.anyCurveActive();
	}
	
	/**
	 * Update curves and pass the view matrix to all materials
	 * 
	 * @param visibility the current view matrix
	 */
	public void update(Matrix4 visibility) {
		
		// Curves advance only while unfinished and active; slot 0 then drives world position and
		// slot 3 the local time. Materials get the view on every call either way.
		if (!effects.isFinished() && effects.anyCurveActive()) {
			effects.updateCurves();
			
			if (effects.curves[0] != null) {
				effects.writeOutput(worldPosition,0); // update world position
				setWorldPosition(worldPosition);
			}
			
			if (effects.curves[3] != null) {
				setLocalTime(effects.curves[3].getOutput());
			}
		}
		
		

		// update materials
		ListIterator li=materials.listIterator();
		while(li.hasNext()) {
			Texture t=(Texture)li.next();
			t.update(visibility);
		}
		
	}
	
	/**
	 * Reset all materials time
	 */
	public void reset() {
		ListIterator li=materials.listIterator();
		while(li.hasNext()) {
			Texture t=(Texture)li.next();
			t.reset();
		}
	}
	
	/**
	 * Make rendering of model
	 * @param context
	 * @param visibility
	 */
	public void onRender(Renderer context, Matrix4 visibility) {
		
	}

	/**
	 * Make rendering of model
	 * @param context
	 * @param visibility
	 */
	public void onDraw(Renderer context, Matrix4 visibility) {
		
	}

	public abstract Model newInstance();
	
	/**
	 * The new lists hold the same Texture objects, so materials are shared with the original;
	 * world position and pivot get fresh vectors. Alpha and local position are not copied and keep
	 * newInstance's values.
	 */
	public Effect2 copy() {
		Model model=newInstance();
		ListIterator li=materials.listIterator();
		while(li.hasNext()) {
			model.materials.addLast(li.next());
		}
		li=tags.listIterator();
		while(li.hasNext()) {
			model.tags.addLast(li.next());
		}
		model.setCulling(cull,lit);
		model.setRotation(rotation);
		model.setLoop(loop);
		model.properties=new ConfigLoader(properties.getProperties()); // shallow copy
		model.setWorldPosition(new Vector4(worldPosition));
		model.setPivot(new Vector4(pivot));
		model.setLocalTime(time);
		model.effects=effects.copy();
		model.setSpeed(speed);
		model.setPriority(priority);
		model.setGroup(group);
		model.setDelay(delay);
		return model;
	}

	public boolean isDynamic() {
		return false;
	}
	
	public Collider newState() {
		return new NullCollider(); // null collider
	}
	
}
